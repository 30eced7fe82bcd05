/*
 * Shows the stored contacts in pages of ten, with a search box above the list and a floating
 * letter overlay. Contacts come from ContactStorage, either through a delayed post or a background
 * thread. Message 0 on the handler then installs the first ten as the adapter, and onLoadMore
 * appends later slices of ten. Typing in the search box, or touching a letter, swaps the adapter
 * for name-matched results; clearing the search restores the full list. The shared state is
 * contacts, subsectionContacts, lastSize, haveMoreData and adapter.
 */
package com.bravovex.ui.chat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.model.Contact;
import com.bravovex.storage.ContactStorage;
import com.bravovex.ui.CommonFragment;
import com.bravovex.ui.base.widget.LoadMoreListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registered as the list view's load-more listener both in onCreateView and in every setAdapter
 * call, so onLoadMore runs when the list asks for its next page.
 */
public class ContactListUI extends CommonFragment implements LoadMoreListView.OnLoadMoreListener{
	/* IM用户列表 */
	private List<Contact> contacts = new ArrayList<Contact>();
	public TextView alphaTv;
	private EditText searchText;
	private ProgressBar searchProgressBar; // 进度gif
	private ImageView searchIcon; // 放大镜
	private ImageView closeImg; // 叉叉图标
	private View searchView;
	private int lastId = 0;
	private LoadMoreListView personListView;
	/**
	 * Start index of the next page, so it counts the contacts already handed to the adapter: 10
	 * after the first page, 20 after one load-more.
	 */
	private int lastSize = 10;
	/**
	 * Set false after an empty slice or a letter touch, which blocks onLoadMore; set true again by
	 * refresh and by the close button.
	 */
	private boolean haveMoreData = true;
	private boolean isloading;
	private LinearLayout loadingView;
	private List<Contact> searchContacts; // 搜索到的IM联系人
	private View listFooterView;
	private ContactAdapter adapter;
	private OverlayThread overlayThread;
	private TextView overlay; // 显示点击的字母对应的列表位置
	private WindowManager.LayoutParams lp;
	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;
	private List<Contact> subsectionContacts;
	private TextView numTv;
	private Handler han;
	private int visibleItemCount;
	private int visibleLastIndex = 0;
	private Thread t;
	private ImageButton close;
	/**
	 * When true, onStart reloads the list; the posted result of refresh clears it.
	 */
	public static boolean refresh = false;
	public static ContactListUI newInstance() {
		ContactListUI contactUI = new ContactListUI();
		return contactUI;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_contact_list, container,
				false);
		personListView = (LoadMoreListView) view.findViewById(R.id.list_view);
		loadingView = (LinearLayout) view.findViewById(R.id.loading_view);
		alphaTv = (TextView) view.findViewById(R.id.alpha_tv);
		close = (ImageButton) view.findViewById(R.id.close);
		/* 点击字母滑动的效果 */
		overlayThread = new OverlayThread();
		numTv = new TextView(getActivity());
		han = new Handler();
		// The list starts empty, so the first view creation schedules a load 500 ms later on han,
		// running the query on the main thread.
		if (contacts != null && contacts.size() == 0) {
			han.postDelayed(new Runnable() {
				public void run() {
					contacts = ContactStorage.query();
					if (contacts.size() > 0) {
						// With 7 contacts the first page is all 7; with 25 it is the first 10.
						if (contacts.size() < 10) {
							subsectionContacts = new ArrayList<Contact>(
									contacts.subList(0, contacts.size()));
						} else {
							subsectionContacts = new ArrayList<Contact>(
									contacts.subList(0, 10));
						}
						Message msg = handler.obtainMessage(0);
						handler.sendMessage(msg);
					}
				}
			}, 500);
		}
		numTv.setPadding(20, 30, 20, 30);
		numTv.setTextSize(17);
		numTv.setGravity(Gravity.CENTER);
		// 检索栏相关
		searchView = LayoutInflater.from(getActivity()).inflate(
				R.layout.titlebar_search, null);
		LinearLayout layout = new LinearLayout(getActivity());
		layout.addView(searchView);
		layout.setPadding(20, 10, 20, 10);
		// The search bar is a header view, so it scrolls with the rows and sits above every
		// adapter set later.
		personListView.addHeaderView(layout);
		searchText = (EditText) searchView.findViewById(R.id.search);
		showSearchBar();
		initOverlay(); // 初始化初始化中间字母的小窗口
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		personListView.enableLoadMore();
		personListView.setOnLoadMoreListener(ContactListUI.this);
		return view;
	}

	protected void showSearchBar() {
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke queries storage by name and replaces the whole adapter, dropping
				// any loaded pages.
				searchContacts = Contact.storage().fetchByName(s.toString());
				if (searchContacts.size() == 0) {
					numTv.setText("没有找到你查找的联系人");
				}
				setAdapter(searchContacts);		
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (adapter != null) {
					adapter.reset();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// initSearch looks up closeImg, so it must run before closeImg is used just below;
				// it runs on every change.
				initSearch();
				if (searchText.getText().toString().trim().length() != 0) {
					closeImg.setVisibility(View.VISIBLE);
				} else {
					closeImg.setVisibility(View.GONE);
					// An empty query restores the full list at once. lastSize becomes its size, so
					// the next load-more gets an empty slice: with 25 contacts, subList(25, 25).
					setAdapter(contacts);
					lastSize = contacts.size();
				}
			}
		});
	}

	/** 初始化检索栏的控件，并设置清除按钮的点击事件 */
	protected void initSearch() {
		searchIcon = (ImageView) searchView.findViewById(R.id.icon_search);
		searchProgressBar = (ProgressBar) searchView
				.findViewById(R.id.search_loadng);
		closeImg = (ImageView) searchView.findViewById(R.id.close);
		closeImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires the watcher, whose afterTextChanged restores the full
				// contact list.
				searchText.setText(null);
				searchText.setHint(R.string.contact_search_hint);
				hideKeyboard(searchText);
			}
		});
		searchProgressBar = (ProgressBar) searchView
				.findViewById(R.id.search_loadng);
	}

	/**
	 * 隐藏软件盘
	 */
	protected void hideKeyboard(final EditText edit) {
		final Handler handler = new Handler();
		// Hiding is posted, so it runs after the message being handled now, such as the click or
		// letter touch that asked for it.
		handler.post(new Runnable() {
			public void run() {
				if (edit != null) {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
					}
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		if (refresh) {
			refresh();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads from storage, whatever the refresh flag says.
		refresh();
	}

	public void refresh() {

		// The query runs off the main thread; its result is applied through handler, so contacts
		// and the paging fields change only on that handler's thread.
		t = new Thread(new Runnable() {

			public void run() {

				final List<Contact> loaded = ContactStorage.query();
				handler.post(new Runnable() {
					public void run() {
						contacts = loaded;
						// Math.min keeps the first page in range: 4 contacts give subList(0, 4).
						subsectionContacts = new ArrayList<Contact>(contacts.subList(0, Math.min(10, contacts.size())));
						// lastSize is 10 even with fewer contacts. With 4, onLoadMore takes
						// subList(min(10, 4), 4), which is empty, and shows the footer.
						lastSize = 10;
						haveMoreData = true;
						refresh = false;
						Message msg = handler.obtainMessage(0);
						handler.sendMessage(msg);
					}
				});
			}
		});
		t.start();

	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment; load
	 * results and the overlay hide both run through it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 初始化联系人列表
			case 0:
				// A load that ends after the screen is gone (recreated, say) is dropped.
				if (getActivity() == null) {
					break;
				}
				setAdapter(subsectionContacts);
				if (loadingView != null)
					loadingView.setVisibility(View.GONE);
				break;
			}
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The overlay belongs to the window manager rather than the fragment layout, so it is
		// removed here by hand.
		if (overlay != null) {
			overlay.setVisibility(View.GONE);
			((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
					.removeView(overlay);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// t is set by refresh, which onResume always calls before any pause.
		t.interrupt();
		han =null;
	}

	/**
	 * 初始化显示字母的小窗口
	 */
	private void initOverlay() {
		overlay = (TextView) LayoutInflater.from(getActivity()).inflate(
				R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// Not touchable and not focusable, so touches and keys pass through the overlay to the
		// list beneath.
		lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) getActivity()
				.getSystemService(Context.WINDOW_SERVICE);
		// Added straight to the window manager rather than the fragment layout, so it stays until
		// onDestroyView removes it.
		windowManager.addView(overlay, lp);
	}

	@Override
	public void onLoadMore() {
		if (!isloading) {
			if (!haveMoreData) {
				return;
			}
			try {
				// With 25 contacts: lastSize 10 takes 10..20; lastSize 20 takes 20..25, since 30 >
				// 25; lastSize 30 gets subList(25, 25), which is empty. The min stops fromIndex
				// from passing the size.
				if ((lastSize + 10) > contacts.size()) {
					subsectionContacts = new ArrayList<Contact>(contacts
							.subList(Math.min(lastSize, contacts.size()), contacts.size()));
				} else {
					subsectionContacts = new ArrayList<Contact>(contacts
							.subList(lastSize, lastSize + 10));
				}
				if (subsectionContacts == null || subsectionContacts.size() <= 0) {
					// 加入没有更多数据了提示
					personListView.disableLoadMore();
					haveMoreData = false;
					// The footer is inflated once and shows the total contact count; later calls
					// re-add the same view.
					if (listFooterView == null) {
						listFooterView = LayoutInflater.from(getActivity())
								.inflate(R.layout.view_no_more, null);
						TextView noMore = (TextView) listFooterView
								.findViewById(R.id.no_more);
						noMore.setText(contacts.size() + "位联系人");
						personListView.addFooterView(listFooterView);
					} else {
						personListView.addFooterView(listFooterView);
					}
					if (loadingView != null)
						loadingView.setVisibility(View.GONE);
				} else {
					if (loadingView != null)
						loadingView.setVisibility(View.GONE);
					// Appends to the current adapter rather than rebuilding it, so rows already
					// shown stay.
					adapter.addContact(subsectionContacts);
					lastSize = lastSize + 10;
					personListView.enableLoadMore();
				}
			} catch (Exception e) {
				// Any exception, for instance while no adapter exists yet, only hides the loading
				// view, and paging keeps its state.
				if (loadingView != null)
					loadingView.setVisibility(View.GONE);
				return;
			}
			isloading = false;
		}
	}

	/**
	 * Builds a fresh adapter each time, rebinds the list and re-enables load-more. It copies the
	 * adapter's letter index and sections for the letter listener. A null list is ignored.
	 */
	private void setAdapter(List<Contact> list) {
		if (list != null) {
			adapter = new ContactAdapter(getActivity(), list);
			if (personListView != null) {
				personListView.setAdapter(adapter);
				personListView.enableLoadMore();
				personListView.setOnLoadMoreListener(ContactListUI.this);
			}
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			alphaIndexer = adapter.alphaIndexer;
			sections = adapter.sections;
		}
	}

	private class LetterListViewListener implements
			LetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// Paging stops while a letter filter is shown; the close button turns it back on.
			haveMoreData = false;
			if (alphaIndexer != null && sections != null
					&& alphaIndexer.size() > 0) {

				hideKeyboard(searchText);
				if (adapter != null) {
					adapter.reset();
				}
				// The touched letter is used as a name query, just as typed search text is.
				searchContacts = Contact.storage().fetchByName(s.toString());
				if (searchContacts.size() == 0) {
					Toast.makeText(getActivity(), "没有找到你查找的联系人", Toast.LENGTH_SHORT).show();
				} else {
					setAdapter(searchContacts);
					close.setVisibility(View.VISIBLE);
				}

				// A letter in the index shows its section text. The pending hide is removed first,
				// so repeated touches restart the 1500 ms timer.
				if (alphaIndexer.get(s) != null) {
					int position = alphaIndexer.get(s);
					overlay.setText(sections[position]);
					overlay.setVisibility(View.VISIBLE);
					handler.removeCallbacks(overlayThread);
					handler.postDelayed(overlayThread, 1500);
				} else {
					overlay.setText(s);
					overlay.setVisibility(View.VISIBLE);
					handler.postDelayed(overlayThread, 1500);
				}
			}
			// The listener is set again on each touch. A click rebuilds the first page of up to
			// ten and resets paging, as refresh does.
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					close.setVisibility(View.GONE);
					if (adapter != null) {
						adapter.reset();
					}
					if (contacts.size() < 10) {
						subsectionContacts = new ArrayList<Contact>(
								contacts.subList(0, contacts.size()));

					} else {
						subsectionContacts = new ArrayList<Contact>(
								contacts.subList(0, 10));

					}
					lastSize = 10;
					haveMoreData = true;
					setAdapter(subsectionContacts);
				}
			});
		}
	}

	// 设置overlay不可见
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			// Posted on handler with a 1500 ms delay by the letter listener, so the overlay
			// disappears that long after the last touch that rescheduled it.
			overlay.setVisibility(View.GONE);
		}
	}

}
