/*
 * Lists the user's bound bank cards from the server, lets the user select and unbind some of them,
 * and opens CardOpenActivity to add a card. cardList holds one map per card and backs cardAdapter,
 * and the selected flag in each map must stay in step with selectedCount. editMode decides whether
 * the selection markers show and what the title action does. A long press enters edit mode with
 * that card selected, taps then toggle cards, and the title action either leaves edit mode when
 * nothing is selected or deletes after a confirmation. Cards load in onCreate and again in
 * onResume when shouldReload is set or the list is empty.
 */
package com.norlemex.android.swiper;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlemex.android.adapter.BaseListAdapter;
import com.norlemex.android.adapter.ViewHolder;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AesCipher;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.JsonArrayWrapper;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.util.MaskUtils;
import com.norlemex.android.util.Session2;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CardManagerActivity extends UIBaseActivity implements
		View.OnClickListener {

	private View addSelfCardView;
	private View addMagneticCardView;
	private ListView cardListView;
	private HttpRequest httpRequest;
	private ArrayList<HashMap<String, Object>> cardList;
	private BaseListAdapter<HashMap<String, Object>> cardAdapter;

	private TextView titleActionText;
	private boolean editMode;
	/**
	 * Static so CardOpenActivity can set it after a successful bind without a reference to this
	 * activity; onResume reloads and clears it.
	 */
	public static boolean shouldReload = false;

	/**
	 * Keys into each card map, shared by bindView, the click handlers, loadCards and
	 * deleteSelectedCards.
	 */
	private final String keyBankName = "bankName";
	private final String keyAccountNo = "accountNo";
	private final String keyStatus = "status";
	private final String keyCardId = "cardId";
	private final String keySelected = "selected";
	/**
	 * Number of maps whose selected flag is true; setEditMode(false) zeroes it, so it only means
	 * something in edit mode.
	 */
	private int selectedCount;

	public CardManagerActivity() {
		this.cardList = new ArrayList<HashMap<String, Object>>();
		this.editMode = false;
		this.selectedCount = 0;
	}

	@SuppressLint({ "InflateParams", "ResourceAsColor" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.layer.setContentLayout(R.layout.activity_cardmanager);
		this.layer.setTitleRes(R.string.bank_card_management);
		this.layer.getBackView().setOnClickListener(this);

		this.titleActionText = this.layer.getToolTextView();
		this.titleActionText.setOnClickListener(this);
		// Starts disabled and grey until loadCards finds at least one card.
		this.titleActionText.setEnabled(false);
		this.titleActionText.setTextColor(getResources().getColor(
				R.color.text_grey));

		this.cardListView = (ListView) this.findViewById(R.id.card_list);

		this.addSelfCardView = this.findViewById(R.id.add_self_card);
		this.addMagneticCardView = this.findViewById(R.id.add_magnetic_stripe_card);
		this.addSelfCardView.setOnClickListener(this);
		this.addMagneticCardView.setOnClickListener(this);

		cardAdapter = new BaseListAdapter<HashMap<String, Object>>(this,
				this.cardList, R.layout.item_cardmanager_listview) {
			@Override
			public void bindView(ViewHolder holder, HashMap<String, Object> item) {
				holder.setText(R.id.bank_name, item.get(keyBankName).toString());
				holder.setText(R.id.card_num, item.get(keyAccountNo).toString());
				// In edit mode the selection marker shows and selected2 keeps its space invisibly;
				// outside edit mode both collapse.
				if (editMode) {
					holder.setVisibility(R.id.selected, View.VISIBLE);
					holder.setVisibility(R.id.selected2, View.INVISIBLE);
				} else {
					holder.setVisibility(R.id.selected, View.GONE);
					holder.setVisibility(R.id.selected2, View.GONE);
				}
				// The unboxing needs every map to carry the selected key, which loadCards always
				// sets to false.
				boolean isSelected = (Boolean) item.get(keySelected);

				if (isSelected)
					holder.setImageResource(R.id.selected, R.drawable.edit_card_selected);
				else
					holder.setImageResource(R.id.selected, R.drawable.edit_card_normal);
			}
		};

		this.cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Taps do nothing outside edit mode or at positions at or past cardList.size().
				if (position < cardList.size() && editMode) {
					if ((Boolean) cardList.get(position).get(keySelected)) {
						cardList.get(position).put(keySelected, false);
						selectedCount--;
					} else {
						cardList.get(position).put(keySelected, true);
						selectedCount++;
					}
					// The label follows the count: with zero selected the title action leaves edit
					// mode, otherwise it asks to delete (see onClick).
					if (selectedCount <= 0)
						titleActionText.setText("取消");
					else
						titleActionText.setText("删除");
					cardAdapter.notifyDataSetChanged();
				}
			}
		});

		this.cardListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// A long press outside edit mode selects that row and enters edit mode, so
						// selectedCount becomes 1 and the delete label shows; inside edit mode the
						// press is not consumed.
						if (position < cardList.size()) {
							if (editMode)
								return false;
							cardList.get(position).put(keySelected, true);
							selectedCount++;
							setEditMode(true);
						}
						return true;
					}
				});

		this.cardListView.setAdapter(cardAdapter);

		// titleBar is the progress dialog for both requests; onResume checks isShowing so it does
		// not start a second load while one is running.
		this.titleBar = new LoadingDialog(this);
		this.loadCards();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// For example, returning from CardOpenActivity after a bind finds shouldReload true and
		// reloads, and an empty list is always retried.
		if (!this.titleBar.isShowing() && (shouldReload || cardList.size() == 0)) {
			loadCards();
			shouldReload = false;
		}
	}

	@Override
	public void onBackPressed() {
		// Back in edit mode only clears the selection instead of closing the screen.
		if (editMode)
			this.clearSelection();
		else
			super.onBackPressed();
	}

	/**
	 * Flags are cleared here because setEditMode(false) resets only the count.
	 */
	private void clearSelection() {
		for (HashMap<String, Object> item : this.cardList) {
			item.put(keySelected, false);
		}
		this.setEditMode(false);
	}

	private void loadCards() {
		// The list is emptied and redrawn before the request, so stale rows are gone while the
		// response is pending.
		this.cardList.clear();
		this.cardAdapter.notifyDataSetChanged();
		this.titleBar.setMessage("正在获取银行列表……");
		this.titleBar.show();

		this.httpRequest = new HttpRequest("/listBandCard.action", true, true);
		this.httpRequest.setShowProgress(false);
		this.httpRequest.setCacheable(false);
		this.httpRequest.setContext(this);
		this.httpRequest.send(new HttpClient.ResponseCallback<ApiResponse>() {
			@Override
			public void onSuccess(int tag, ApiResponse result, Object... extras) {
				if (result.success) {
					JsonArrayWrapper list = result.data.getJsonArray("list");

					// The title action is enabled only when the server returned at least one card.
					if (list.length() == 0) {
						titleActionText.setEnabled(false);
						titleActionText.setTextColor(getResources().getColor(
								R.color.text_grey));
					} else {
						titleActionText.setEnabled(true);
						titleActionText.setTextColor(getResources().getColor(
								R.color.title_font_color));
					}

					// Each entry becomes a map; status and cardId are parsed as ints, so a
					// non-numeric value throws NumberFormatException.
					for (int i = 0; i < list.length(); i++) {
						JsonObjectWrapper obj = list.getJsonObject(i);
						HashMap<String, Object> card = new HashMap<String, Object>();

						card.put(keyBankName, obj.get("bankName").toString());
						// the account number arrives encrypted and is shown masked
						card.put(keyAccountNo, MaskUtils.maskBankCard(AesCipher.decrypt(obj.get("accountNo").toString())));
						card.put(keyStatus, Integer.parseInt(obj.get("status").toString()));
						card.put(keyCardId, Integer.parseInt(obj.get("cardId").toString()));
						card.put(keySelected, false);
						cardList.add(card);
					}
					cardAdapter.notifyDataSetChanged();
				} else {
					layer.showToast(result.respMsg);
				}

				// The dialog is dismissed on both the success and the refusal branch.
				titleBar.dismiss();
			}

			@Override
			public void onFailure(int tag, String message, int statusCode,
					Object... extras) {
				layer.showToast(message);
				titleBar.dismiss();
			}
		});
	}

	@SuppressLint("InflateParams")
	private void setEditMode(boolean mode) {
		this.editMode = mode;
		if (this.editMode) {
			if (this.selectedCount <= 0)
				this.titleActionText.setText("取消");
			else
				this.titleActionText.setText("删除");
		} else {
			// Leaving edit mode zeroes the count but does not touch the flags; callers clear them
			// (clearSelection) or remove the selected rows (delete success) first.
			this.selectedCount = 0;
			this.titleActionText.setText("编辑");
		}

		this.cardAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_action_back:
			this.onBackPressed();
			break;

		// Outside edit mode this enters it; inside, zero selected leaves it, otherwise a
		// confirmation dialog runs deleteSelectedCards.
		case R.id.title_action_tool_tv:
			if (!editMode) {
				this.setEditMode(true);
				break;
			}
			if (this.selectedCount <= 0) {
				this.setEditMode(false);
			} else {
				AppUtils.showConfirmDialog(CardManagerActivity.this, null, "确定解绑银行卡",
						new Runnable() {
							@Override
							public void run() {
								deleteSelectedCards();
							}
						}, null, new String[] {});
			}
			break;

		case R.id.add_self_card:
		case R.id.add_magnetic_stripe_card:
			// Both add rows drop any selection first; the self flag is true only for
			// add_self_card, and the magnetic-stripe row also sets swiping to false so
			// CardOpenActivity does not prefill the card number.
			this.clearSelection();
			Intent intent = new Intent(CardManagerActivity.this,
					CardOpenActivity.class);
			intent.putExtra(CardOpenActivity.EXTRA_OPEN_FOR_SELF,
					v.getId() == R.id.add_self_card);
			if (v.getId() == R.id.add_magnetic_stripe_card) {
				intent.putExtra(CardOpenActivity.EXTRA_SWIPING_CARD, false);
			}
			layer.openActivity(intent);
			break;

		}
	}

	/**
	 * Joins the ids of selected cards with single spaces and sends them as one unbind request; for
	 * example ids 12 and 40 give "12 40".
	 */
	private void deleteSelectedCards() {
		String cardIds = "";
		for (HashMap<String, Object> card : this.cardList) {
			if ((Boolean) card.get(keySelected)) {
				cardIds += card.get(keyCardId).toString() + " ";
			}
		}
		cardIds = cardIds.trim();
		// Empty after trim means no card was selected.
		if (cardIds.length() == 0) {
			this.layer.showToast("没有可删除的项");
		} else {
			this.titleBar.setMessage("正在删除……");
			this.titleBar.show();

			this.httpRequest = new HttpRequest("/bindBankCard.action", true,
					false);
			this.httpRequest.setShowProgress(false);
			this.httpRequest.addParam("isDelete", "true");
			// The logged-in user's own mobile, the login name kept in the session.
			Session2 session = this.layer.getSession();
			this.httpRequest.addParam("mobile", session == null ? null : session.getString("username"));
			this.httpRequest.addParam("cardIds", cardIds);
			this.httpRequest.setCacheable(false);
			this.httpRequest.setContext(this);
			this.httpRequest.send(new HttpClient.ResponseCallback<ApiResponse>() {
				@Override
				public void onSuccess(int tag, ApiResponse result,
						Object... extras) {
					// On success the selected maps are removed locally rather than reloading the
					// list.
					if (result.success) {
						layer.showToast(result.respMsg);
						int deletedCount = 0;
						// Removing through the iterator avoids ConcurrentModificationException
						// while walking cardList.
						for (Iterator<HashMap<String, Object>> i = cardList
								.iterator(); i.hasNext();) {
							if ((Boolean) i.next().get(keySelected)) {
								deletedCount++;
								i.remove();
							}
						}
						setEditMode(false);
					} else {
						layer.showToast(result.respMsg);
					}

					titleBar.dismiss();
				}

				@Override
				public void onFailure(int tag, String message, int statusCode,
						Object... extras) {
					layer.showToast(message);
					titleBar.dismiss();
				}
			});
		}
	}

}
