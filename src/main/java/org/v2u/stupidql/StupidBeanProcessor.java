package org.v2u.stupidql;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.dbutils.BeanProcessor;

/**
 * Reads rows into beans by the column names that insert and update write: the name of
 * {@code @Info(name)}, else the snake_case of the property, whatever the case of the label.
 */
class StupidBeanProcessor extends BeanProcessor {

	StupidBeanProcessor(Class<?> type) {
		super(columnToProperty(type));
	}

	private static Map<String, String> columnToProperty(Class<?> type) {
		// Case-insensitive keys let a label in any case, such as USER_NAME, find the user_name
		// entry.
		Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		StupidQL.getClassInfo(type).forEach((field, info) -> {
			// An empty name counts as unset, so the column falls back to the snake_case of the
			// field.
			boolean named = info != null && !info.name().isEmpty();
			result.put(named ? info.name() : StupidQL.toSnake(field), field);
		});
		return result;
	}
}
