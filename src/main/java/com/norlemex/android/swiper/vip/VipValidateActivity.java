/*
 * Shows the signed-in user's membership validity. A help icon opens the rules web page and the
 * back button returns. The period and remark come from a VipBean stored on the layer's session
 * under IntentKeys.pivKey. With no session the user is sent to login; with no bean the two text
 * views keep whatever the layout gives them.
 */
package com.norlemex.android.swiper.vip;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.bean.VipBean;
import com.norlemex.android.config.IntentKeys;
import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.DateUtils;
import com.norlemex.android.util.Session2;

public class VipValidateActivity extends UIBaseActivity {

	private TextView markView, timeView;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		layer.setContentView( R.layout.activity_vip_validate );
		layer.setTitle( R.string.vip_title );

		ImageView rightImageView = layer.getRightImageView();
		rightImageView.setImageResource( R.drawable.quick_pay_question );
		rightImageView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				layer.showWebPage( "会员规则说明", "member.html" );
			}
		} );

		layer.getBackButton().setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				onBackPressed();
			}
		} );

		markView = (TextView) findViewById( R.id.tv_vip_mark );
		timeView = (TextView) findViewById( R.id.tv_vip_time );

		Session2 session = layer.getSession();

		if ( session == null ) {
			layer.redirectToLogin();
		} else {
			VipBean bean = (VipBean) session.getAttribute( IntentKeys.pivKey );
			if ( bean != null ) {
				//会员生效时间
				String userEffectStartTime = DateUtils.toChineseDate( DateUtils.DATE_FORMAT, bean.userEffectStartTime );
				String userEffectEndTime = DateUtils.toChineseDate( DateUtils.DATE_FORMAT, bean.userEffectEndTime );

				// Both timestamps go through DateUtils.toChineseDate with DATE_FORMAT and are
				// joined as "start-end", so one view shows the whole range.
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append( userEffectStartTime ).append( "-" ).append( userEffectEndTime );

				timeView.setText( stringBuffer.toString() );
				markView.setText( bean.leaguer.remark );
			}
		}
	}
}
