/*
 * Static text helpers: a weighted length count, empty checks, a phone-number pattern match and a
 * check for text that asks for contact details.
 */
package com.bravovex.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	/**
	 * Characters with codes 1 to 126 count half and all others count one, then the total is
	 * rounded. For example, "ab中" gives 0.5 + 0.5 + 1 = 2.
	 */
	public static long calculateLength(CharSequence c) {
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
			} else {
				len += 1;
			}
		}
		return Math.round(len);
	}
	
	public static boolean isEmpty(String str){
		return str == null ? true : "".equals(str);
	}
	
	public static boolean isNotEmpty(String str){
		return str == null ? false : !"".equals(str);
	}
	
	public static boolean isPhoneNumber(String no){
		Pattern pattern  = Pattern.compile("^1[3|4|5|7|8][0-9]{9}$");
		Matcher matcher= pattern.matcher(no);
		return matcher.matches();
	}
	
	public static final String contactKeywords[] = {"微信", "v信", "weixin", "求微", "求q", "加q", "加你", "加我", "wechat", "wx", "qq", "扣扣", "口口", "联系方式", "交个朋友", "陌陌", "约么", "约泡", "yue", "yuepao"};
	
	public static boolean containsAskContact(String text){
		if(!isEmpty(text)){
			int len = contactKeywords.length;
			// Spaces and punctuation are removed and the text is lowercased before matching, so "W
			// X" still matches "wx".
			String value = text.replace(" ", "").toLowerCase();
			String regEx = "[\\p{P}+~$`^=|<>～｀＄＾＋＝｜＜＞￥×]";
			value = value.replaceAll(regEx, "");
			for(int i = 0; i < len; i++)
				if(value.contains(contactKeywords[i]))
					return true;
		    
			// With no keyword found, the whole remaining string must be 8 to 12 digits. "12345678"
			// matches, but "abc12345678" does not.
			return  Pattern.matches("\\d{8,12}", value) ? true : false;
		}
		return true;
	}
}
