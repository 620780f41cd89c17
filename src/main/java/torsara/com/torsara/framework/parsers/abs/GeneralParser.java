/*
 * Turns JSON text into model objects of the subclass's type T. Subclasses implement
 * parseToSingle(JSONObject); the list and string entry points wrap it and log parse errors instead
 * of throwing them. getObjectFromCache lets subclasses reuse or register a per-id model in the
 * model's shared cache, so repeated ids map to one object. The safeParse helpers read a field or
 * fall back to a default value, so a missing or mistyped field never stops a parse.
 */
package torsara.com.torsara.framework.parsers.abs;

import com.google.common.reflect.TypeToken;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import torsara.com.torsara.common.utils.DateUtils;
import torsara.com.torsara.framework.models.abs.BaseModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GeneralParser<T extends BaseModel> {
	@SuppressWarnings("unchecked")
	protected T getObjectFromCache(JSONObject jo) throws JSONException {
		return getObjectFromCache(jo, null);
	}

	@SuppressWarnings("unchecked")
	protected T getObjectFromCache(JSONObject jo, Long altId)
			throws JSONException {
		BaseModel model = null;
		try {
			// TypeToken resolves T against the concrete subclass at runtime, which yields the
			// model class. The fresh instance here is only used to reach the cache unless no
			// cached object has this id.
			Class<T> cls = (Class<T>) new TypeToken<T>(getClass()) {
			}.getRawType();
			BaseModel newModel = cls.newInstance();
			// If there is no altId and "id" is missing, the id is 0, and every such object shares
			// cache slot 0.
			Long idToUse = altId == null ? safeParseLong(jo, "id") : altId;
			model = newModel.getInstanceOfCache().getObjectById(idToUse);
			if (model == null) {
				model = newModel;
				model.setId(idToUse);
				model.getInstanceOfCache().addObject(model);
			}
		} catch (Exception e) {
			// Any failure, whether in reflection, the cache or the id, gives null rather than an
			// exception.
			model = null;
		}
		return (T) model;
	}

	protected long getHash(String key) {
		// The hash is computed in int arithmetic, so it wraps on long keys before being widened to
		// long. Example: "ab" gives 7*31+97=314, then 314*31+98=9832.
		int hash = 7;
		for (int i = 0; i < key.length(); i++) {
			hash = hash * 31 + key.charAt(i);
		}
		return hash;
	}

	public List<T> parseToList(String rawData) {
		List<T> models = new ArrayList<T>();
		try {
			models = parseToList(new JSONArray(rawData));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return models;
	}

	public List<T> parseToList(JSONArray jsonArray) {
		List<T> models = new ArrayList<T>();
		try {
			// An exception stops the loop, so the list holds only the items parsed before the bad
			// one.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jo = jsonArray.getJSONObject(i);
				T modelObj = parseToSingle(jo);
				models.add(modelObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return models;
	}

	public abstract T parseToSingle(JSONObject jo) throws JSONException,
			InstantiationException, IllegalAccessException;

	public T parseToSingle(String rawData) {
		BaseModel model = null;
		try {
			JSONObject jsonObject = new JSONObject(rawData);
			model = parseToSingle(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Returns null when the text or the object fails to parse.
		return (T) model;
	}

	public Long safeParseLong(JSONObject jo, String key) throws JSONException {
		Long value;
		try {
			value = jo.getLong(key);
		} catch (Exception e) {
			// Any failure, whether the key is missing or the value is not a number, yields 0.
			value = 0L;
		}
		return value;
	}

	public String safeParseString(JSONObject jo, String key)
			throws JSONException {
		String value;
		try {
			value = jo.getString(key);
		} catch (Exception e) {
			value = "";
		}
		return value;
	}

	public Integer safeParseInt(JSONObject jo, String key) throws JSONException {
		Integer value;
		try {
			value = jo.getInt(key);
		} catch (Exception e) {
			value = 0;
		}
		return value;
	}

	public Double safeParseDouble(JSONObject jo, String key)
			throws JSONException {
		Double value;
		try {
			value = jo.getDouble(key);
		} catch (Exception e) {
			value = 0.0;
		}
		return value;
	}

	public Boolean safeParseBoolean(JSONObject jo, String key)
			throws JSONException {
		Boolean value;
		try {
			value = jo.getBoolean(key);
		} catch (Exception e) {
			value = false;
		}
		return value;
	}

	public Date safeParseDate(JSONObject jo, String key) throws JSONException {
		Date date = null;
		// A missing key yields the epoch, Date(0). A present key that fails to parse yields null.
		if (jo.has(key)) {
			String sDate = jo.getString(key);
			try {
				date = DateUtils.safeParseAnyTime(sDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			date = new Date(0);
		}
		return date;
	}
}
