package com.ixsadex.connectors.components.processor.model.gson;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON object into a {@code Map<String, Object>} of plain values: whole numbers as Long, other numbers
 * as Double, nested objects as maps and arrays as lists, keeping the order of the keys.
 */
public final class MapMetadataDeserializer {

	private MapMetadataDeserializer() {
	}

	public static JsonDeserializer<Map<String, Object>> create() {
		return (json, type, context) -> toMap(json);
	}

	private static Map<String, Object> toMap(JsonElement json) {
		Map<String, Object> map = new LinkedHashMap<>();
		json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toValue(e.getValue())));
		return map;
	}

	private static Object toValue(JsonElement json) {
		if (json.isJsonObject()) {
			return toMap(json);
		}
		if (json.isJsonArray()) {
			List<Object> list = new ArrayList<>();
			json.getAsJsonArray().forEach(e -> list.add(toValue(e)));
			return list;
		}
		if (json.isJsonNull()) {
			return null;
		}
		JsonPrimitive primitive = json.getAsJsonPrimitive();
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		}
		if (primitive.isNumber()) {
			BigDecimal number = primitive.getAsBigDecimal();
			return number.stripTrailingZeros().scale() <= 0 ? (Object) number.longValue() : (Object) number.doubleValue();
		}
		return primitive.getAsString();
	}
}
