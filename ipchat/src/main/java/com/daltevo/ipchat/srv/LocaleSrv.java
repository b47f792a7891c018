/*
 * Loads a flat key-to-text translation map from a JSON resource on the classpath when constructed,
 * and serves lookups that fall back to the key itself. The constructor tries the OS default locale
 * and then English, keeping the first language file that exists and parses.
 */
package com.daltevo.ipchat.srv;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleSrv {
	Map<String, String> mLangMap = new HashMap<>();

	public LocaleSrv() throws IOException {	
		Logger log = LoggerFactory.getLogger(LocaleSrv.class);		
		log.info("LocaleSrv constructor begin...");	

		Locale localeOs = Locale.getDefault();
			
		// 先尝试系统，然后英语
		LinkedHashSet<Locale> loList = new LinkedHashSet<>();
		// The set keeps insertion order and drops the duplicate when the default locale is exactly
		// Locale.ENGLISH, so English is not tried twice.
		loList.add(localeOs);
		loList.add(Locale.ENGLISH);
		JsonDataFileSrv jdfs = new JsonDataFileSrv();
		for (Locale lo : loList) {
			try (
				InputStream ins = loadLanguageFile(lo);
				) {
				// A locale with no file moves on to the next one, and a read or parse error is
				// logged and also moves on; if none succeeds mLangMap stays empty.
				if (ins == null) {
					continue;
				}
				try (
					InputStreamReader rd = new InputStreamReader(ins, "utf-8");
					) {
					mLangMap = jdfs.parse(rd);
					break;
				}
			} catch (Exception err) {
				log.warn(err.getMessage(), err);
			}			
		}        
		
		log.info("LocaleSrv constructor end");
	}
	
	/** 
	 * 根据java来的locale来加载对应语言的json文件。路径在classpath。<br>
	 * 注意：
	 * 3个级别，第1个级别，最具体的全限定(en_US_WIN)，第2个级别，language+country，第三个级别，仅language (zh)
	 */
	private InputStream loadLanguageFile(Locale locale) {
		String lang = locale.getLanguage();
		String country = locale.getCountry();
		String variant = locale.getVariant();
		
		LinkedList<String> strList = new LinkedList<String>();
		// For zh_CN with no variant the names tried are lang-zh_CN_.json, lang-zh_CN.json,
		// lang-zh.json; for Locale.ENGLISH they are lang-en__.json, lang-en_.json, lang-en.json.
		// The caller closes the returned stream.
		strList.add(lang + "_" + country + "_" + variant);
		strList.add(lang + "_" + country);
		strList.add(lang);
		
		ClassLoader loader = LocaleSrv.class.getClassLoader();
		for (String key : strList) {
			String fileName = "lang-" + key + ".json";
			
			InputStream inputStream = loader.getResourceAsStream(fileName);
			if (inputStream != null) {
				return inputStream;
			}
		}
		return null;		
	}
	
	public String getLangStr(String key) {
		String val = mLangMap.get(key);
		// A missing or empty translation returns the key, so an untranslated key shows as itself.
		if (StringUtils.isNotEmpty(val)) {
			return val;			
		} else {
			return key;
		}
	}
}
