/*
 * Turns an app's string and string-array resources into regex patterns keyed by resource field
 * name. getStringResourcesWithRegex reads resource ids from the given resource classes, resolves
 * them, and passes each value through replaceFormatSpecifiersWithAllMatchRegex. compareStrings
 * then compares text against such a value, treating it as a regex only when it holds a wildcard.
 */
package com.pelnovel.screenshot.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.pelnovel.screenshot.OneSkyScreenshotHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	private static final String TAG = "StringHelper";
	private static final String ALL_MATCH_REGEX = "(.*)?";
	private static final String ESCAPE_REGEX_FORMAT = "\\Q%s\\E";
	private static final String FORMAT_SPECIFIER_REGEX = "%(\\d+\\$)?([-#+ 0,(\\<]*)?(\\d+)?(\\.\\d+)?([tT])?([a-zA-Z%])";
	private static final Pattern FORMAT_TOKEN = Pattern.compile(FORMAT_SPECIFIER_REGEX);

	/**
	 * A text2 without the wildcard marker is compared literally with equals; with the marker,
	 * text2 is a pattern that must match all of text1 through String.matches.
	 */
	public static boolean compareStrings(String text1, String text2) {
		if (!text2.contains(ALL_MATCH_REGEX)) {
			return text1.equals(text2);
		} else {
			return text1.matches(text2);
		}
	}

	/**
	 * Keys are field names for strings and fieldName.index for array items. Field names hold no
	 * dot, so the two kinds never clash, but the same field name in two string classes keeps the
	 * later class's value.
	 */
	public static Map<String, String> getStringResourcesWithRegex(Context context, Class<?>... stringClasses){
		Map<String, String> regexMap = new HashMap<String, String>();
		Context applicationContext = context.getApplicationContext();

		List<Class<?>> providedStringClassList = new ArrayList<Class<?>>();
		List<Class<?>> providedArrayClassList = new ArrayList<Class<?>>();

		if (stringClasses != null) {
			for (Class<?> clsFromProvided : stringClasses) {
				// Classes are sorted by name suffix, as for an R$string or R$array inner class;
				// other classes are ignored, and a class given twice is added once.
				if (clsFromProvided.getName().endsWith("string")) {

					if (providedStringClassList.contains(clsFromProvided)) {
						if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Provided string resource class already found in the DexFile");
					} else {
						if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Adding provided string resource class: " + clsFromProvided.getName());
						providedStringClassList.add(clsFromProvided);
					}
					
				} else if (clsFromProvided.getName().endsWith("array")) {

					if (providedArrayClassList .contains(clsFromProvided)) {
						if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Provided array resource class already found in the DexFile");
					} else {
						if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Adding provided array resource class: " + clsFromProvided.getName());
						providedArrayClassList.add(clsFromProvided);
					}
				}
			}
		}

		// Use the list -> provided classes to query string resources
		for (Class<?> clsFromProvided : providedStringClassList) {
			Field[] stringFields = clsFromProvided.getFields();
			for (int i = 0; i < stringFields.length; i++) {
				String fieldName = stringFields[i].getName();
				try {
					// Resource id fields are static, so the object argument is ignored; fields
					// whose value is not an Integer are skipped.
					Object val = stringFields[i].get(clsFromProvided);
					if (val instanceof Integer) {
						String stringVal = applicationContext.getResources().getString((Integer) val);
						if (stringVal != null){
							regexMap.put(fieldName, replaceFormatSpecifiersWithAllMatchRegex(stringVal));
							Log.d(TAG, replaceFormatSpecifiersWithAllMatchRegex(stringVal));
						}
					}
				} catch (Resources.NotFoundException e) {
					// A missing resource or inaccessible field is logged in debug mode and
					// skipped, so one bad field never stops the scan.
					if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "String resource not found for name: " + fieldName + ", in string class: " + clsFromProvided.getName() + ", continue...");
				} catch (IllegalArgumentException e) {
					if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Error accessing string class field, continue...", e);
				} catch (IllegalAccessException e) {
					if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Error accessing string class field, continue...", e);
				}
			}
		}

		// Use the list -> provided classes to query array resources
		for (Class<?> clsFromProvided : providedArrayClassList) {
			Field[] stringFields = clsFromProvided.getFields();
			for (int i = 0; i < stringFields.length; i++) {
				String fieldName = stringFields[i].getName();
				try {
					Object val = stringFields[i].get(clsFromProvided);
					if (val instanceof Integer) {
						String[] arrayStringVal = applicationContext.getResources().getStringArray((Integer) val);
						for(int j = 0 ; j < arrayStringVal.length ; j++){
							String stringVal = replaceFormatSpecifiersWithAllMatchRegex(arrayStringVal[j]);
							if (stringVal != null){
								// Item j of an array field named colors, say, is stored under
								// colors.0, colors.1 and so on.
								regexMap.put(fieldName + "." + j, stringVal);
							}
						}
					}
				} catch (Resources.NotFoundException e) {
					if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Array resource not found for name: " + fieldName + ", in array class: " + clsFromProvided.getName() + ", continue...");
				} catch (IllegalArgumentException e) {
					if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Error accessing array class field, continue...", e);
				} catch (IllegalAccessException e) {
					if (OneSkyScreenshotHelper.getHelper().isDebug()) Log.d(TAG, "Error accessing array class field, continue...", e);
				}
			}
		}

		return regexMap;
	}
	
	/**
	 * Turns a format string into a regex: literal runs are quoted with \Q...\E and each specifier
	 * becomes (.*)?.
	 */
	private static String replaceFormatSpecifiersWithAllMatchRegex(String value){
		if (value == null) {
			return null;
		}

		// Strings without % come back unquoted, so compareStrings treats them literally.
		if (!value.contains("%")) {
			return value;
		}

		Matcher token = FORMAT_TOKEN.matcher(value);
		int cursor = 0;

		StringBuilder unformatStringValue = new StringBuilder();
		// Trace of "Hi %1$s, %d left": the token %1$s spans 3 to 7, giving \QHi \E(.*)?; then %d
		// spans 9 to 11 after the literal ", ", giving \Q, \E(.*)?; the tail gives \Q left\E.
		while (token.find()) {
			//append the normal string before the token starts
			if (cursor < token.start()) {
				unformatStringValue.append(String.format(ESCAPE_REGEX_FORMAT, value.substring(cursor, token.start())));
			}
			//replace the matched format specifier with the match-all regex
			unformatStringValue.append(ALL_MATCH_REGEX);
			cursor = token.end();
		}

		//append any normal characters after the last token that was replaced
		if (cursor < value.length()) {
			unformatStringValue.append(String.format(ESCAPE_REGEX_FORMAT, value.substring(cursor, value.length())));
		} 

		return unformatStringValue.toString();
	}
}
