/*
 * Holds fixed int identifiers in two nested holder classes, one for views and one for layouts, so
 * other code can refer to each entry by a named field instead of a literal. There are no methods,
 * and the only behavior is class initialization, when static blocks assign the few fields declared
 * without an initializer. Fields with initializers are compile-time constants that javac copies
 * into each class that reads them. The static-block fields are read from this class at run time.
 * Within ViewResourceIds, the card-related names come in parallel sets that differ by suffix
 * (none, E, F, B).
 */
package com.syrobex.res;

/**
 * Works only as a namespace with no fields of its own; callers reach entries through the nested
 * classes, e.g. AppResourceIds.ViewResourceIds.decode.
 */
public final class AppResourceIds {
	/**
	 * Being a static nested class, it is initialized separately from the outer class, and only
	 * when a field that is not a compile-time constant is first read; reading decode or quit alone
	 * does not initialize it.
	 */
	public static final class ViewResourceIds {
		/**
		 * Changing any value given inline here means recompiling every class that reads it,
		 * because javac copied the old literal into those classes.
		 */
		public static final int auto_focus = 2131623940;
		public static final int decode = 2131623945;
		public static final int decode_failed = 2131623946;
		public static final int decode_succeeded = 2131623947;
		public static final int encode_failed = 2131623949;
		public static final int encode_succeeded = 2131623950;
		/**
		 * The unsuffixed ID card set is split into two runs, here and again from photoBtnID on,
		 * and their values interleave: faceAndFbtnBG is 2131624769, faceImageViewBG 2131624770 and
		 * frontBtn 2131624773.
		 */
		public static final int faceImageViewBG = 2131624770;
		public static final int faceImageView = 2131624771;
		public static final int frontBtnBG = 2131624772;
		public static final int frontBtn = 2131624773;
		public static final int frontFullImageBG = 2131624792;
		public static final int frontFullImageView = 2131624793;
		public static final int backBtnBG = 2131624794;
		public static final int backBtn = 2131624795;
		public static final int IDCardOfficeBG = 2131624796;
		public static final int IDCardOfficeLabel = 2131624797;
		public static final int IDCardOfficeEditText = 2131624798;
		public static final int IDCardValidDateBG = 2131624799;
		public static final int IDCardValidDateLabel = 2131624800;
		public static final int IDCardValidDateEditText = 2131624801;
		public static final int backFullImageBG = 2131624802;
		public static final int backFullImageView = 2131624803;
		public static final int IDCardDoneBtnBG = 2131624804;
		public static final int idcardReturn = 2131624805;
		/**
		 * quit, restart_preview, launch_product_query, return_scan_result and the
		 * search_book_contents pair share the low value range of decode and auto_focus, not the
		 * range of the element ids around them.
		 */
		public static final int quit = 2131623965;
		/**
		 * A blank final with no value here; the static block at the end of this class must assign
		 * it exactly once. javac rejects the class if any of these five fields is left unassigned
		 * or assigned twice.
		 */
		public static final int sf_surfaceView;
		public static final int viewfinderview;
		public static final int tv_back;
		public static final int tv_light;
		public static final int tv_logtxt;
		/**
		 * Unlike the tv_ fields just above, this one has an initializer, so readers get it inlined
		 * while its neighbours are read at run time.
		 */
		public static final int tv_copyright = 2131625114;
		public static final int img_bankCard = 2131624330;
		public static final int txtResult = 2131624762;
		public static final int viewfinder_viewID = 2131624761;
		public static final int idCardIV = 2131624329;
		public static final int bankCardIV = 2131624328;
		public static final int FaceImg = 2131624763;
		public static final int restart_preview = 2131623966;
		public static final int titleLabel = 2131624964;
		public static final int contentLabel = 2131624965;
		public static final int okButton = 2131624966;
		public static final int launch_product_query = 2131623957;
		public static final int return_scan_result = 2131623967;
		public static final int search_book_contents_failed = 2131623968;
		public static final int search_book_contents_succeeded = 2131623969;
		/**
		 * Starts the bank card set, which runs through rootContainerBank. Most entries come as BG,
		 * Label and EditText triples for bank name, card name, type and validity. bankcardNumBG
		 * has no label or text partner in this class.
		 */
		public static final int BankCardBarLabel = 2131624557;
		public static final int BANKCardContainer = 2131624559;
		public static final int photoBtnID = 2131624764;
		public static final int IDCardRootContainer = 2131624765;
		public static final int IDCardBarLabel = 2131624766;
		public static final int IDCardScrollView = 2131624767;
		public static final int IDCardContainer = 2131624768;
		public static final int faceAndFbtnBG = 2131624769;
		public static final int IDCardNameBG = 2131624774;
		public static final int IDCardNameLabel = 2131624775;
		public static final int IDCardNameEditText = 2131624776;
		public static final int IDCardSexBG = 2131624777;
		public static final int IDCardSexLabel = 2131624778;
		public static final int IDCardSexEditText = 2131624779;
		public static final int IDCardNationBG = 2131624780;
		public static final int IDCardNationLabel = 2131624781;
		public static final int IDCardNationEditText = 2131624782;
		public static final int IDCardBirthBG = 2131624783;
		public static final int IDCardBirthdayLabel = 2131624784;
		public static final int IDCardBirthdayEditText = 2131624785;
		public static final int IDCardAddressBG = 2131624786;
		public static final int IDCardAddressLabel = 2131624787;
		public static final int IDCardAddressEditText = 2131624788;
		public static final int IDCardCodeBG = 2131624789;
		public static final int IDCardCodeLabel = 2131624790;
		public static final int IDCardCodeEditText = 2131624791;
		public static final int scrollViewBank = 2131624558;
		public static final int bankcardImageViewBG = 2131624560;
		public static final int bankcardImageView = 2131624561;
		public static final int bankcardNumBG = 2131624562;
		public static final int bankNameBG = 2131624563;
		public static final int bankNameLabel = 2131624564;
		public static final int bankNameEditText = 2131624565;
		public static final int bankcardNameBG = 2131624566;
		public static final int bankcardNameLabel = 2131624567;
		public static final int bankcardNameEditText = 2131624568;
		public static final int bankcardTypeBG = 2131624569;
		public static final int bankcardTypeLabel = 2131624570;
		public static final int bankcardTypeEditText = 2131624571;
		public static final int bankcardValidBG = 2131624572;
		public static final int bankcardValidLabel = 2131624573;
		public static final int bankcardValidEditText = 2131624574;
		public static final int bankcardReturnBG = 2131624575;
		public static final int bankcardReturn = 2131624576;
		public static final int rootContainerBank = 2131624556;
		
		/**
		 * The E set has both the name, sex, nation, birthday, address and code fields and the
		 * office and valid-date fields, plus one FullImage pair. Code that treats the E, F and B
		 * sets alike cannot expect, for instance, an IDCardOfficeEditTextF to exist.
		 */
		public static final int IDCardBarLabelE = 2131624705;
		public static final int IDCardSexBGE = 2131624713;
		public static final int IDCardNationBGE = 2131624716;
		public static final int IDCardBirthBGE = 2131624719;
		public static final int IDCardAddressBGE = 2131624722;
		public static final int IDCardAddressLabelE = 2131624723;
		public static final int IDCardAddressEditTextE = 2131624724;
		public static final int IDCardCodeBGE = 2131624725;
		public static final int IDCardCodeLabelE = 2131624726;
		public static final int IDCardCodeEditTextE = 2131624727;
		public static final int IDCardOfficeBGE = 2131624728;
		public static final int IDCardOfficeLabelE = 2131624729;
		public static final int IDCardOfficeEditTextE = 2131624730;
		public static final int IDCardValidDateBGE = 2131624731;
		public static final int IDCardValidDateLabelE = 2131624732;
		public static final int IDCardValidDateEditTextE = 2131624733;
		public static final int idcardReturnE = 2131624734;
		public static final int IDCardRootContainerE = 2131624704;
		public static final int IDCardScrollViewE = 2131624706;
		public static final int IDCardContainerE = 2131624707;
		public static final int FullImageBGE = 2131624708;
		public static final int FullImageViewE = 2131624709;
		public static final int IDCardNameLabelE = 2131624711;
		public static final int IDCardSexLabelE = 2131624714;
		public static final int IDCardSexEditTextE = 2131624715;
		public static final int IDCardNationLabelE = 2131624717;
		public static final int IDCardNationEditTextE = 2131624718;
		public static final int IDCardBirthdayEditTextE = 2131624721;
		public static final int IDCardNameBGE = 2131624710;
		public static final int IDCardNameEditTextE = 2131624712;
		/**
		 * This is the only suffixed set with a done-button background. Its value 2131624702 lies
		 * below IDCardRootContainerE and between IDCardValidDateEditTextB (2131624701) and
		 * idcardReturnB (2131624703), so sorting by value does not keep the suffix groups
		 * together.
		 */
		public static final int IDCardDoneBtnBGE = 2131624702;
		public static final int IDCardBirthdayLabelE = 2131624720;
		
		/**
		 * The F set drops the office and valid-date triples that E has. It uses a frontFullImage
		 * pair, declared at the end of the block, instead of a FullImage pair.
		 */
		public static final int IDCardBarLabelF = 2131624736;
		public static final int IDCardSexBGF = 2131624744;
		public static final int IDCardNationBGF = 2131624747;
		public static final int IDCardBirthBGF = 2131624750;
		public static final int IDCardAddressBGF = 2131624753;
		public static final int IDCardAddressLabelF = 2131624754;
		public static final int IDCardAddressEditTextF = 2131624755;
		public static final int IDCardCodeBGF = 2131624756;
		public static final int IDCardCodeLabelF = 2131624757;
		public static final int IDCardCodeEditTextF = 2131624758;
		public static final int idcardReturnF = 2131624759;
		public static final int IDCardRootContainerF = 2131624735;
		public static final int IDCardScrollViewF = 2131624737;
		public static final int IDCardContainerF = 2131624738;
		public static final int IDCardNameLabelF = 2131624742;
		public static final int IDCardSexLabelF = 2131624745;
		public static final int IDCardSexEditTextF = 2131624746;
		public static final int IDCardNationLabelF = 2131624748;
		public static final int IDCardNationEditTextF = 2131624749;
		public static final int IDCardBirthdayEditTextF = 2131624752;
		public static final int IDCardNameBGF = 2131624741;
		public static final int IDCardNameEditTextF = 2131624743;
		public static final int IDCardBirthdayLabelF = 2131624751;
		public static final int frontFullImageBGF = 2131624739;
		public static final int frontFullImageViewF = 2131624740;
		
		/**
		 * The B set has only the office and valid-date triples, a backFullImage pair, its own
		 * root, scroll view, container and bar label, and no name, sex, nation, birthday, address
		 * or code fields.
		 */
		public static final int IDCardBarLabelB = 2131624691;
		public static final int IDCardOfficeBGB = 2131624696;
		public static final int IDCardOfficeLabelB = 2131624697;
		public static final int IDCardOfficeEditTextB = 2131624698;
		public static final int IDCardValidDateBGB = 2131624699;
		public static final int IDCardValidDateLabelB = 2131624700;
		public static final int IDCardValidDateEditTextB = 2131624701;
		public static final int idcardReturnB = 2131624703;
		public static final int IDCardRootContainerB = 2131624690;
		public static final int IDCardScrollViewB = 2131624692;
		public static final int IDCardContainerB = 2131624693;
		public static final int backFullImageBGB = 2131624694;
		public static final int backFullImageViewB = 2131624695;
		/**
		 * Carries no suffix despite sitting after the B block, so it does not belong to that set.
		 */
		public static final int IDpreview_view = 2131624760;

		// Assigned at class initialization, so these are not compile-time constants.
		static {
			// Runs once, when ViewResourceIds is first initialized. Any read of one of these
			// fields from outside triggers that initialization first, so outside code never sees
			// them unassigned.
			sf_surfaceView = 2131625109;
			tv_back = 2131625112;
			tv_light = 2131625111;
			tv_logtxt = 2131625113;
			viewfinderview = 2131625110;
		}
	}
	
	/**
	 * Follows the same pattern as ViewResourceIds, where every field but trocr_activity_camera is
	 * a compile-time constant inlined into its readers.
	 */
	public static final class LayoutResourceIds{
		public static final int activity_main_of_zt = 2130968650;
		public static final int idcardrstedit = 2130968736;
		public static final int bankcardrstedit = 2130968703;
		public static final int idcardpreview = 2130968735;
		public static final int idcardfrontrstedit = 2130968734;
		public static final int idcardbackrstedit = 2130968732;
		public static final int idcarderrrstedit = 2130968733;
		/**
		 * Reading this field, unlike the others here, initializes LayoutResourceIds and runs the
		 * static block below.
		 */
		public static final int trocr_activity_camera;
		public static final int popupview = 2130968805;

		// Assigned at class initialization, so this is not a compile-time constant.
		static {
			// Keep this as the single assignment. Removing it or adding a second one makes the
			// class fail to compile.
			trocr_activity_camera = 2130968830;
		}
	}

}
