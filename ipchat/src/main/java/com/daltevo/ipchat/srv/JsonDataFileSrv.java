/*
 * Converts between flat JSON objects and String-to-String maps, reading from a Reader, a string or
 * a UTF-8 file in a data directory, and writing back to a Writer or file. Each reader and file
 * overload funnels into the string parser, which builds a JSONObject and copies every key into a
 * HashMap. parseAsArr accepts either a real JSON array or a bare run of comma-separated objects,
 * which is exactly what writeArr produces when it appends to a file. The class keeps no state, so
 * one instance or many behave the same.
 */
package com.daltevo.ipchat.srv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class JsonDataFileSrv {
	public Map<String, String> parse(Reader rd) throws IOException {
		String strJson = IOUtils.toString(rd);
		return parse(strJson);
	}
	
	public Map<String, String> parse(String strJson) throws IOException {
		JSONObject jsonObject = new JSONObject(strJson);
		return parse(jsonObject);
	}
	
	private Map<String, String> parse(JSONObject jsonObject) {
		Set<String> keySet = jsonObject.keySet();

		Map<String, String> map = new HashMap<String, String>();

		for (String key : keySet) {
			// Keys in a JSONObject are unique, so each key is put into the map once.
			String value = jsonObject.getString(key);
			map.put(key, value);
		}
		return map;
	}

	public Map<String, String> parse(File mDataDir, String fileName)
			throws FileNotFoundException, IOException {
		String fFullName = mDataDir.getAbsolutePath() + File.separatorChar + fileName;

		// A missing file gives an empty, mutable map instead of an exception, so a first run with
		// no file still works.
		if (!(new File(fFullName).exists())) {
			return new HashMap<String, String>();
		}

		try (FileInputStream ins = new FileInputStream(fFullName);) {
			String charsetName = "utf-8";
			try (InputStreamReader rd = new InputStreamReader(ins, charsetName);) {
				return parse(rd);
			}
		}
	}

	public List<Map<String, String>> parseAsArr(Reader rd) throws IOException {
		String strJson = IOUtils.toString(rd);
		return parseAsArr(strJson);
	}
	
	public List<Map<String, String>> parseAsArr(String strJson) throws IOException {
		// A bare object list is wrapped into an array: `{"a":"1"},{"a":"2"}` becomes a two-element
		// array and yields two maps. An empty string becomes "[]" and yields an empty list.
		strJson = strJson.trim();
		if (!strJson.startsWith("[")) {
			strJson = "[" + strJson + "]";
		}

		JSONArray jsonArr = new JSONArray(strJson);
		List<Map<String, String>> list = new LinkedList<Map<String, String>>();
		for (int i = 0; i < jsonArr.length(); i++) {
			// Every element must be a JSON object; any other element makes getJSONObject throw.
			JSONObject jsonObj = jsonArr.getJSONObject(i);
			Map<String, String> map = parse(jsonObj);
			list.add(map);
		}

		return list;
	}
	
	public List<Map<String, String>> parseAsArr(File mDataDir, String fileName) throws IOException {
		String fFullName = mDataDir.getAbsolutePath() + File.separatorChar + fileName;
		File f = new File(fFullName);
		return parseAsArr(f);
	}

	public List<Map<String, String>> parseAsArr(File oneFile) throws IOException {
		// A missing path or a directory yields an empty list instead of an exception.
		if (!oneFile.exists() || !oneFile.isFile()) {
			return new LinkedList<Map<String, String>>();
		}

		try (FileInputStream ins = new FileInputStream(oneFile);) {
			String charsetName = "utf-8";
			try (InputStreamReader rd = new InputStreamReader(ins, charsetName);) {
				return parseAsArr(rd);
			}
		}
	}

	public void write(Writer out, Map<String, String> dataMap) throws IOException {
		JSONObject jsonObj = write(dataMap);
		
		write(out, jsonObj);
	}
	
	public void write(Writer out, JSONObject jsonObj)
			throws IOException {
		// toString gives compact JSON with no trailing newline; writeArr adds the separator
		// itself.
		String strJson = jsonObj.toString();
		out.write(strJson);
	}
	
	public JSONObject write(Map<String, String> dataMap) throws IOException {
		JSONObject jsonObj = new JSONObject();

		for (Map.Entry<String, String> entry : dataMap.entrySet()) {
			String key = entry.getKey();
			String val = entry.getValue();

			// Keys are copied one by one, so the JSON keeps whatever entries the map holds at this
			// moment.
			jsonObj.put(key, val);
		}

		return jsonObj;
	}

	public void write(File mDataDir, String fileName, Map<String, String> dataMap, boolean append)
			throws IOException {
		String fFullName = mDataDir.getAbsolutePath() + File.separatorChar + fileName;

		// With append false the file is truncated and replaced by this one object.
		try (FileOutputStream out = new FileOutputStream(fFullName, append);) {
			String charsetName = "utf-8";
			try (Writer wr = new OutputStreamWriter(out, charsetName);) {
				write(wr, dataMap);
			}
		}
	}

	public void writeArr(Writer out, List<Map<String, String>> listOfDataMap, 
			boolean bFileExistedAndHasContent, boolean append) throws IOException {
		for (int i = 0; i < listOfDataMap.size(); i++) {
			Map<String, String> dataMap = listOfDataMap.get(i);
			JSONObject jsonObj = write(dataMap);
			// A comma goes before every object but the first, and before the first too when
			// appending to a non-empty file. Example: a file holding "{X}" plus a newline,
			// appended with two maps, becomes "{X}\n,{A}\n,{B}\n", which parseAsArr wraps into a
			// three-element array.
			if (i > 0 || (bFileExistedAndHasContent && append)) {
				out.write(",");
			}

			write(out, jsonObj);

			// One platform line separator follows each object, so the file holds one object per
			// line.
			String crlf = System.getProperty("line.separator");
			out.write(crlf);
		}
	}

	public void writeArr(File mDataDir, String fileName, 
			List<Map<String, String>> listOfDataMap, boolean append) throws IOException {
		String fFullName = mDataDir.getAbsolutePath() + File.separatorChar + fileName;
		File f = new File(fFullName);
		boolean bFileExistedAndHasContent = false;
		// File.length is 0 for a missing file, so a missing file counts as empty. The length is
		// read before the stream opens, because opening with append false would truncate the file
		// first.
		if (f.length() > 0) {
			bFileExistedAndHasContent = true;
		}

		try (FileOutputStream out = new FileOutputStream(fFullName, append);) {
			String charsetName = "utf-8";
			try (Writer wr = new OutputStreamWriter(out, charsetName);) {
				writeArr(wr, listOfDataMap, bFileExistedAndHasContent, append);
			}
		}
	}
}
