/*
 * A fragment that switches between two child fragments with a two-button segmented control; the
 * children are looked up by id in the activity's fragment manager. onCreateView hides both, shows
 * the first and highlights the first button. The check listener then shows one child, hides the
 * other and swaps the button colors, and it refreshes the contact list when the second is chosen.
 * The segment group, fragment array and setChat flag are static, so the static setChat method can
 * reset the control to the first button, and onPause does so while setChat is true. onDestroyView
 * removes both children.
 */
package com.bravovex.ui.chat;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bravovex.R;
import com.bravovex.ui.CommonFragment;
import com.makeramen.segmented.SegmentedRadioGroup;

public class ChatContactUI extends CommonFragment {
    public static final int TAB_INDEX = 1;
    /**
     * Static, so every instance shares this array, and each onCreateView replaces it.
     */
    private static Fragment[] mFragments;
    public static int clickTime;
    /**
     * Read in onPause; onResume sets it back to true.
     */
    public static boolean setChat = true;
    private FragmentManager fragmentManager;
    private RadioButton btnOne;
    private RadioButton btnTwo;
    private static SegmentedRadioGroup segmentGroup;
    private FragmentTransaction fragmentTransaction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // An InflateException is caught and ignored, and the view returned is then null.
        try {
            view = inflater.inflate(R.layout.activity_chat_contact, container, false);

            mFragments = new Fragment[2];
            btnOne = (RadioButton) view.findViewById(R.id.button_one);
            btnTwo = (RadioButton) view.findViewById(R.id.button_two);

            fragmentManager = getActivity().getSupportFragmentManager();
            mFragments[0] = fragmentManager.findFragmentById(R.id.chat_fragment);
            mFragments[1] = fragmentManager.findFragmentById(R.id.contact_fragment);



            // Both are hidden before the first is shown, so the chat fragment starts as the only
            // visible child.
            fragmentTransaction = fragmentManager.beginTransaction().hide(mFragments[0])
                    .hide(mFragments[1]);
            fragmentTransaction.show(mFragments[0]).commit();
            btnOne.setTextColor(Color.rgb(32, 147, 233));
            segmentGroup = (SegmentedRadioGroup) view.findViewById(R.id.segment_group);
            setFragmentIndicator();

        } catch (InflateException e) {
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setChat = true;
    }

    @Override
    public void onDestroyView() {
        // Any exception during removal is ignored so that the superclass call still runs.
        try {
            FragmentTransaction tempFt = getActivity().getSupportFragmentManager().beginTransaction();
            tempFt.remove(mFragments[0]);
            tempFt.remove(mFragments[1]);
            tempFt.commit();
        } catch (Exception e) {

        }
        super.onDestroyView();
    }

    private void setFragmentIndicator() {
        segmentGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                        // Each change starts a transaction that already shows the first child and
                        // hides the second, and the case then appends its own show and hide.
                        // Because the operations apply in order, the second button ends with the
                        // contact fragment visible. Only the two known ids commit the transaction.
                        fragmentTransaction = fragmentManager
                                .beginTransaction().show(mFragments[0])
                                .hide(mFragments[1]);
                        btnOne.setTextColor(Color.rgb(32, 147, 233));
                        switch (checkedId) {

                            case R.id.button_one: {
                                fragmentTransaction.show(mFragments[0])
                                        .hide(mFragments[1])
                                        .commitAllowingStateLoss();
                                btnOne.setTextColor(Color.rgb(32, 147, 233));
                                btnTwo.setTextColor(Color.rgb(255, 255, 255));
                                break;
                            }
                            case R.id.button_two: {

                                fragmentTransaction.show(mFragments[1])
                                        .hide(mFragments[0])
                                        .commitAllowingStateLoss();
                                btnTwo.setTextColor(Color.rgb(32, 147, 233));
                                btnOne.setTextColor(Color.rgb(255, 255, 255));
                                ((ContactListUI) mFragments[1]).refresh();

                                break;
                            }
                            default:
                                break;
                        }

                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The control returns to the first segment on pause only while setChat is true.
        if(setChat)
            setChat();
    }

    public static void setChat(){
        // Does nothing until onCreateView has stored the group.
        if(segmentGroup != null)
            segmentGroup.check(R.id.button_one);
    }

}
