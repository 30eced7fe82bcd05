/*
 * Shows up to three pair cards as a stacked deck and keeps them fed from a waiting queue of pairs
 * owned by the caller. setPairQueue and setPairMap must be called before any card work, because
 * nextCard draws from that queue and from the id-keyed map of waiting pairs. A like or nope on the
 * front card runs onNextStart, a stack animation, and then onNextComplete, which also asks PairUI
 * for more pairs when either queue runs dry. Pushed UpdatePairQueue events swap deletions and new
 * arrivals into the queue and onto back cards, never onto the card the user is looking at.
 */
package com.bravovex.ui.pair;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.base.Preference;
import com.bravovex.base.statistics.PairStatistics;
import com.bravovex.event.UpdatePairQueue;
import com.bravovex.model.Pair;
import com.bravovex.ui.setting.StatisticsUI;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The constructor casts its Context to Activity, so the view must be inflated inside an Activity.
 */
public class CardStackView extends FrameLayout {
	private static final String TAG = "CardStackView";
	/**
	 * Largest number of cards that nextCard keeps in cardQueue at once.
	 */
	public static final int CARD_STACK_SIZE = 3;
	private final float CARD_GAP_PERCENT = 0.02f;
	private RelativeLayout cardFrame;
	private ImageButton nopeButton, likeButton;
	/**
	 * Index 0 is the front card the user acts on, and higher indexes sit further back.
	 */
	public LinkedList<PairCardView> cardQueue;
	private PairUI pairUI;
		
	private LinkedList<Pair> pairQueue;
	/**
	 * Maps pair id to pair for every pair still waiting in pairQueue; each path that polls,
	 * removes or offers a pair updates both so they stay in step.
	 */
	private HashMap<String, Pair> pairMap;
	/**
	 * True from onNextStart until onNextComplete; while it is set, like, nope and fillCardQueue do
	 * nothing.
	 */
	private boolean switchingToNext; 
	private boolean playingSwitchStackAnimation;
	/**
	 * Front card already taken out of cardQueue whose view stays in cardFrame until onNextComplete
	 * removes it.
	 */
	private PairCardView switchingCard;

	public CardStackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_pair_card_stack,
				this, true);
		cardFrame = (RelativeLayout) findViewById(R.id.view_card_frame);
		pairUI = new PairUI();
		cardQueue = new LinkedList<PairCardView>();
		nopeButton = (ImageButton) findViewById(R.id.btn_nope);
		likeButton = (ImageButton) findViewById(R.id.btn_like);
	
	    WindowManager manager = ((Activity) context).getWindowManager();
	    Display display = manager.getDefaultDisplay(); 
	    DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // 120 and 160 are Android's low and medium density values, and on those screens the like
        // and nope button bar is hidden.
        if(outMetrics.densityDpi == 120 || outMetrics.densityDpi == 160){
        	findViewById(R.id.pair_buttons).setVisibility(View.GONE);
        }

		bindEvents();
	}
	

	public void onDestroy() {
		cardQueue.clear();
	}

	

	/**
	 * Waiting pairs come first in the result, followed by the pairs currently shown on cards.
	 */
	public List<Pair> getPairs(){
		List<Pair> result = new ArrayList<Pair>(pairQueue);
		
		result.addAll(getPairsInCardQueue());
		
		return result;
	}


	public void setPairUI(PairUI pairUI) {
		this.pairUI = pairUI;
	}
	public void setPairQueue(LinkedList<Pair> _pairQueue){
		pairQueue = _pairQueue;
	}
	public void setPairMap(HashMap<String, Pair> _pairMap){
		pairMap = _pairMap;
	}
	
	public ArrayList<Pair> getPairsInCardQueue(){
		ArrayList<Pair> list = new ArrayList<Pair>();
		for (PairCardView pairCardView : cardQueue) {
			list.add(pairCardView.getModel());
		}
		return list;
	}

	/**
	 * The size is read before nextCard, so the animation starts at the first newly added card;
	 * with 1 card showing and 2 added, startIndex is 1. The animation is posted to run after this
	 * call returns.
	 */
	public void fillCardQueue() {		
		Log.d(TAG, "oops - fillCardQueue");
		if (switchingToNext)
			return;
		
		int size = cardQueue.size();
		nextCard();
		
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				playSwitchStackAnimation(size);
			}
		});		
		
		if(cardQueue.size() > 0)
			cardQueue.peek().onFront().setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onInfo();
				}
			});
	}
	/**
	 * Each new card is added at child index 0 of cardFrame, so it is drawn beneath the cards
	 * already there. Its pair also leaves pairMap as it leaves the queue.
	 */
	public void nextCard(){
		Log.d(TAG, "oops - onNextCard with cardQueue size: "+ cardQueue.size() + ", pairQueue size:" + pairQueue.size());
		while (cardQueue.size() < CARD_STACK_SIZE && pairQueue.size() > 0) {
			Pair pair = pairQueue.poll();
			pairMap.remove(pair.id);
			
			PairCardView pairCardView = new PairCardView(pairUI.getActivity(), this);
			cardFrame.addView(pairCardView, 0, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			pairCardView.setModel(pair);
			cardQueue.add(pairCardView);
			
		}
	}
	
	/**
	 * A repeated call while the flag is set is only logged and still plays.
	 */
	public void playSwitchStackAnimation(int startIndex){
		Log.d(TAG, "oops - playSwitchStackAnimation");
		if(playingSwitchStackAnimation)
			Log.e(TAG, "oops - repeat playSwitchStackAnimation");
		
		playingSwitchStackAnimation = true;
		AnimatorSet animatorSet = new AnimatorSet();
		Collection<Animator> items = getStackAnimation(startIndex);

		if(items.size() > 0){
			Log.d(TAG, items+"items");
			animatorSet.playTogether(items);
			animatorSet.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					// When this animation follows onNextStart, its end is what finishes the
					// switch.
					if (switchingToNext)
						onNextComplete();
					
					playingSwitchStackAnimation = false;
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			animatorSet.start();
		}
		
	}
	/**
	 * With CARD_STACK_SIZE 3 and a 2% gap, index 0 gets scale 1.06 and y of minus one gap, index 1
	 * gets 1.04 and 0, and index 2 gets 1.02 and plus one gap. On a 1000px frame that gives y
	 * values of -20, 0 and 20.
	 */
	public Collection<Animator> getStackAnimation(int startIndex){

		float cardHeight = cardFrame.getHeight();	
		float CARD_GAP = cardHeight * CARD_GAP_PERCENT;

		Collection<Animator> items = new ArrayList<Animator>();
		int size = cardQueue.size();
		for (int i = startIndex; i < size ; i++) {
			PairCardView card = cardQueue.get(i);
			float scale = 1f + (CARD_STACK_SIZE - i) * CARD_GAP_PERCENT;
			float y =  (i - 1) * CARD_GAP;

			items.add(ObjectAnimator.ofFloat(card, "translationY", y));
			items.add(ObjectAnimator.ofFloat(card, "scaleX", scale));
			items.add(ObjectAnimator.ofFloat(card, "scaleY", scale));
		}
		return items;
	}
	
	
	/**
	 * Buttons stay disabled until onNextComplete, so a second like or nope cannot act on a card
	 * mid-switch.
	 */
	public void onNextStart(){
		
		Log.d(TAG, "oops - onNextStart");
		switchingToNext = true;
		switchingCard = cardQueue.poll();
		nextCard();
		nopeButton.setEnabled(false);
		likeButton.setEnabled(false);
	
	}
	/**
	 * Guarded so that a call without a matching onNextStart changes nothing. The new front card
	 * gets the click listener that opens pair info.
	 */
	public void onNextComplete(){
		Log.d(TAG, "oops - onNextComplete");
		if(!switchingToNext){
			Log.d(TAG, "oops - call onNextComplete without onNextStart");
			return;
		}
		
		switchingToNext = false;

		likeButton.setEnabled(true);
		nopeButton.setEnabled(true);
		
		if(switchingCard != null)
			cardFrame.removeView(switchingCard);
		if(cardQueue.size() > 0)
			cardQueue.peek().onFront().setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					onInfo();
				}
			});
		if (cardQueue.size() == 0)
			pairUI.playLoadingAnimation();

		if (pairQueue.size() == 0 || cardQueue.size() == 0) {
			pairUI.loadPairs();
		}
	}
	
	
	private void bindEvents() {
		nopeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onNope();
			}
		});
		likeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onLike(true);
			}
		});
	}

	/**
	 * The statistic is recorded even when there is no front card.
	 */
	public void onLike(boolean buttonClick) {
		if (switchingToNext)
			return;
		
		PairCardView front = cardQueue.peek();
		if (front != null)
			front.onLike(buttonClick);
		PairStatistics.likeByClick(getContext());
	}
	
	public void onNope() {
		if (switchingToNext)
			return;
		
		PairCardView front = cardQueue.peek();
		if (front != null)
			front.onNope();
		PairStatistics.nopeByClick(getContext());
	}
	
	/**
	 * Only reached from the front card's listener, which is set only when cardQueue is non-empty.
	 */
	protected void onInfo() {
		Log.d(TAG, "onInfo():");
		
		Pair pair = cardQueue.peek().getPair();
		pairUI.onInfo(pair);
		PairStatistics.pairPictureClicked(getContext());
	}
	
	private void onSet() {
		Intent intent = new Intent(getContext(), StatisticsUI.class);
		Preference.setNewFeedNum(0);
		getContext().startActivity(intent);
		PairStatistics.statisticsButtonClicked(getContext());
	}
	
	public void show() {
		setVisibility(View.VISIBLE);
	}
	public void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * Delivered on the main thread (the push comes on a worker thread), whose Looper the Handler
	 * uses, so updateQueue runs after the current message has finished.
	 */
	public void onEventMainThread(final UpdatePairQueue event) {
		// apply asynchronously
		new Handler().post(new Runnable() {
			public void run() {
				updateQueue(event);
			}
		});
	}
	
	/**
	 * startIndex 1 keeps the front card unchanged, and startIndex 2 also protects the second card
	 * while a switch is running or the front card is being dragged.
	 */
	private void updateQueue(UpdatePairQueue event){
		PairCardView frontCardView = cardQueue.peek();
		int startIndex = 1;
		
		if(switchingToNext || (frontCardView != null &&frontCardView.isBeingDragged()))
			startIndex = 2;
		
		if (event.deleteIds != null) {
			if (event.deleteIds.size() > 0){
				for(String oldPairId : event.deleteIds){
					if (pairMap.containsKey(oldPairId)) {
						Pair old = pairMap.get(oldPairId);
						pairQueue.remove(old);
						pairMap.remove(oldPairId);
					}
				}
				// Deleted pairs on protected cards stay where they are. Unprotected cards take the
				// next waiting pair only while one exists.
				Object[] cardViews = cardQueue.toArray();
				int x = 0;
				for (Object object : cardViews) {
					// replace deleted pairs on cards behind the front
					PairCardView pcv = (PairCardView) object;
					if (x >= startIndex && pcv.getModel() != null
							&& event.deleteIds.contains(pcv.getModel().id)
							&& pairQueue.size() > 0) {
						Pair next = pairQueue.poll();
						pairMap.remove(next.id);
						pcv.setModel(next);
					}
					x++;
				}
				if(pairQueue.size() == 0){
					pairUI.loadPairs();
				}
			}
		}
		if (event.pairs != null) {
			Object[] cardViews = cardQueue.toArray();
			// For each new pair, the first loop marks it as added if a card already shows its id.
			for (Pair newPair : event.pairs) {
				// if same pair already in queue, then ignore
				boolean added = false;
				int x = 0;
				for (Object object : cardViews) {
					Pair shown = ((PairCardView) object).getModel();
					if (shown != null && newPair != null && newPair.id != null
							&& newPair.id.equals(shown.id))
						added = true;
				}
				// x counts only cards that have a model. The first unprotected card takes the new
				// pair, and its old pair goes to the tail of the queue.
				for (Object object : cardViews) {
					PairCardView pcv = (PairCardView) object;
					Pair oldPair = pcv.getModel();
					if (oldPair != null) {
						if (newPair != null && newPair.id!= null
								&& newPair.id.equals(oldPair.id)) {
							added = true;
							break;
						}
						// put new pair on a card behind the front, old pair goes back to the queue
						else if (!added && x >= startIndex && pcv.getModel() != null) {

							pcv.setModel(newPair);
							pairQueue.offer(oldPair);
							pairMap.put(oldPair.id, oldPair);

							if (pairMap.get(newPair.id) != null) {
								pairQueue.remove(pairMap.get(newPair.id));
								pairMap.remove(newPair.id);
							}

							added = true;
							// The next new pair goes one card further back. With cards A, B, C and
							// new pairs N1, N2, N3, N1 replaces B, N2 replaces C, and N3 goes to
							// the queue.
							startIndex = x + 1;
							break;
						}
						x++;
					}
				}
				// A pair not placed on a card goes to the head of the queue, replacing any queued
				// copy with the same id.
				if (!added) {
					if (pairMap.get(newPair.id) != null)
						pairQueue.remove(pairMap.get(newPair.id));
					pairQueue.addFirst(newPair);
					pairMap.put(newPair.id, newPair);
				}
			}
		}
	}
	
	public void onPassError(String pairId) {
		Toast.makeText(getContext(), "跳过出错", Toast.LENGTH_SHORT).show();	
	}
	public void onLikeSuccess(String pairId){
		pairUI.addToAlreadyHere(pairId);
	}
	public void onLikeError(String pairId){
		Toast.makeText(getContext(), "喜欢出错", Toast.LENGTH_SHORT).show();
	}
	
	public void onPassSuccess(String pairId){
		pairUI.addToAlreadyHere(pairId);
	}
	public void showTitle(String text){
		pairUI.setTitle(text);
	}
	/**
	 * Removes every card view and starts an empty card list; pairQueue and pairMap keep their
	 * contents.
	 */
	public void clearAll(){	
		cardFrame.removeAllViews();
		cardQueue = new LinkedList<PairCardView>();

	}



}
