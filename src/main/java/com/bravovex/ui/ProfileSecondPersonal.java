/*
 * Builds the personal part of a profile by inflating the profile head layout into itself and
 * filling the about and information text views from the given contact. An empty about gets a
 * fallback string. constellation turns a date string into a zodiac sign name taken from string
 * resources.
 */
package com.bravovex.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravovex.R;
import com.bravovex.model.ContactBase;

public class ProfileSecondPersonal extends LinearLayout{
	

	private ContactBase contact;
	/**
	 * Holds the result of the most recent constellation call; the method writes it and then
	 * returns it.
	 */
	private String constellation;
	private TextView professionTv;
	
	private TextView aboutTv;
	private TextView infomationTv;
	
	private ProfileUI profileUI;
	
	private ContactBase.Picture picture;
	
	public ProfileSecondPersonal(Context context, ContactBase.Picture picture, ContactBase contact) {
		super(context);
		this.picture=picture;
		this.contact=contact;

		LayoutInflater.from(context).inflate(R.layout.view_profile_head, this,true);
		// The constructor's context must be a ProfileUI activity, or this cast throws
		// ClassCastException.
		profileUI=(ProfileUI) context;
		
		aboutTv=(TextView) findViewById(R.id.about);
		infomationTv=(TextView) findViewById(R.id.infomation_tv);
		
		// Both null and zero-length about text fall through to the about_null resource.
		if(contact.about!=null&&contact.about.length()>0)
			aboutTv.setText(contact.about);
		else
			aboutTv.setText(R.string.about_null);
		// With no information text the view keeps whatever text the layout gives it.
		if(contact.infomation!=null&&contact.infomation.length()>0)
			infomationTv.setText(contact.infomation);
		if(contact.department!=null&&contact.department.length()>0){
		   
		}
	}
	

	
	/** Returns the zodiac sign name for a birthday in "yyyy-MM-dd" form. */
	public String constellation(String et){
		
		// For "1990-01-25" the parts are "1990", "01" and "25", so month is 1 and day is 25. Input
		// with fewer than three parts throws ArrayIndexOutOfBoundsException, and non-numeric parts
		// throw NumberFormatException.
		String [] reslut = et.split("-");
		int month = Integer.valueOf(reslut[1]);
		int day = Integer.valueOf(reslut[2]);
		// Each month has one cutoff day: days up to it give the earlier sign, later days the next
		// one. For month 1 day 25, 25 is above 19, so the result is aquarius.
		if( month==1 ) {
			if( day <=19){
				constellation = getResources().getString(R.string.capricorn);
			}else {
				constellation =  getResources().getString(R.string.aquarius);
			}
		}
		if( month==2 ){
			if( day <=18 ) {
				constellation =  getResources().getString(R.string.aquarius);
			} else{
				constellation =  getResources().getString(R.string.pisces);
			}
		}
		if( month==3 ){
			if( day <= 20){
				constellation =  getResources().getString(R.string.pisces);
			}else{
				constellation =  getResources().getString(R.string.aries);
			}
		}
		if( month==4 ) {
			if( day <=19){
				constellation =  getResources().getString(R.string.aries);
			}else {
				constellation =  getResources().getString(R.string.taurus);
			}
		}
		if( month==5 ) {
			if( day <=20 ){
				constellation =  getResources().getString(R.string.taurus);
			}else{
				constellation =  getResources().getString(R.string.gemini);
			}
		}
		if( month==6 ) {
			if( day <=21 ){
				constellation =  getResources().getString(R.string.gemini);
			} else{
				constellation =  getResources().getString(R.string.cancer);
			}
		}
		if( month==7 )  {
			if( day <=22 ){
				constellation =  getResources().getString(R.string.cancer);
			}else{
				constellation =  getResources().getString(R.string.leo);
			}
		}
		if( month==8 )  {
			if( day <=22 ){
				constellation =  getResources().getString(R.string.leo);
			}else {
				constellation =  getResources().getString(R.string.virgo);
			}
		}
		if( month==9 ) {
			if( day <=22){
				constellation =  getResources().getString(R.string.virgo);
			} else{
				constellation =  getResources().getString(R.string.libra);
			}
		}
		if( month==10 ) {
			if( day <=23) {
				constellation =  getResources().getString(R.string.libra);
			} else {
				constellation =  getResources().getString(R.string.scorpio);
			}
		}
		if( month==11 ) {
			if( day <=22){
				constellation =  getResources().getString(R.string.scorpio);
			}else{
				constellation =  getResources().getString(R.string.sagittarius);
			}
		}
		if( month==12 ) {
			if( day <=21){
				constellation =  getResources().getString(R.string.sagittarius);
			}else{
				constellation =  getResources().getString(R.string.capricorn);
			}
		}
		// A month outside 1 to 12 matches no branch, so the field keeps its previous value, which
		// is null before any successful call.
		return constellation;
	}

}
