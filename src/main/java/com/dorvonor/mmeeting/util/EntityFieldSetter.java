/*
 * Fills entity objects field by field from loosely typed data using reflection. For each class it
 * builds, once, a map from declared field name to a Setter that calls the public setter the naming
 * convention predicts. String, int, long, boolean and enum values are converted from their string
 * form, while entity-package types and sets of them are passed unchanged. The per-class maps and
 * the record of which entity class each field holds live in static caches shared by all instances.
 * Callers wrap a target and call set or setSimpleType per field, and can use initSingleEntity to
 * create a nested entity before assigning it.
 */
package com.dorvonor.mmeeting.util;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class EntityFieldSetter {
	private static final String TAG = "EntityFieldSetter";

	/**
	 * Thrown for a Set or entity-package field type, which cannot be filled from one string value.
	 */
	public static class FieldIsNotSimpleException extends Exception {
		private static final long serialVersionUID = 4360057334319480632L;

		public FieldIsNotSimpleException(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * Simple setters convert the data first and object setters pass it through; setSimpleType
	 * relies on this split to refuse object fields.
	 */
	interface Setter {
		void set(Object target, Object data);
	}

	interface SimpleTypeSetter extends Setter {
	}

	interface ObjectTypeSetter extends Setter {
	}

	/**
	 * setters maps class to field name to setter. clazzes is keyed by class and field name
	 * ("Class.field"), so same-named fields of different classes keep their own entity types.
	 */
	private static HashMap<Class<?>, HashMap<String, Setter>> setters = new HashMap<Class<?>, HashMap<String, EntityFieldSetter.Setter>>();
	private static HashMap<String, Class<?>> clazzes = new HashMap<String, Class<?>>();

	/**
	 * Keeps null as null and otherwise stores data.toString(), so any object can feed a String
	 * field.
	 */
	private static Setter makeStringSetter(final Method publicSetter) {
		return new SimpleTypeSetter() {

			@Override
			public void set(Object target, Object data) {
				try {
					publicSetter.invoke(target, data == null ? null : data
							.toString());
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e.getMessage());
				}
			}
		};
	}

	/**
	 * Parses data.toString(); null data or text that is not a base-10 int fails, and the failure
	 * is rethrown as an unchecked RuntimeException built from e.getCause(). The long setter below
	 * works the same way.
	 */
	private static Setter makeIntSetter(final Method publicSetter) {
		return new SimpleTypeSetter() {

			@Override
			public void set(Object target, Object data) {
				try {
					publicSetter.invoke(target, Integer.parseInt(data
							.toString()));
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e.getCause());
				}
			}
		};
	}

	private static Setter makeLongSetter(final Method publicSetter) {
		return new SimpleTypeSetter() {

			@Override
			public void set(Object target, Object data) {
				try {
					publicSetter.invoke(target,
							Long.parseLong(data.toString()));
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e.getCause());
				}
			}
		};
	}

	/**
	 * Boolean.parseBoolean does not throw: "true" in any letter case gives true and any other text
	 * gives false; only null data fails.
	 */
	private static Setter makeBooleanSetter(final Method publicSetter) {
		return new SimpleTypeSetter() {

			@Override
			public void set(Object target, Object data) {
				try {
					publicSetter.invoke(target,
							Boolean.parseBoolean(data.toString()));
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e.getCause());
				}
			}
		};
	}

	/**
	 * Converts through the enum's static fromValue(String), invoked with a null receiver.
	 */
	private static Setter makeEnumSetter(final Method publicSetter,
			final Method enumMakerMethod) {
		return new SimpleTypeSetter() {

			@Override
			public void set(Object target, Object data) {
				try {
					publicSetter.invoke(target,
							enumMakerMethod.invoke(null, data.toString()));
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e.getCause());
				}
			}
		};
	}

	/**
	 * Returns null for types it does not handle, such as double, and for an enum without
	 * fromValue; createSetterMap then skips the field. Sets and entity-package types throw
	 * instead, so the caller can try an object setter.
	 */
	private static Setter makeSimpleTypeSetter(Class<?> fieldType,
			final Method publicSetter) throws FieldIsNotSimpleException {
		Setter setter = null;

		if (fieldType == String.class) {
			setter = makeStringSetter(publicSetter);
		} else if (fieldType == Integer.class || fieldType == int.class) {
			setter = makeIntSetter(publicSetter);
		} else if (fieldType == Long.class || fieldType == long.class) {
			setter = makeLongSetter(publicSetter);
		} else if (fieldType == Boolean.class || fieldType == boolean.class) {
			setter = makeBooleanSetter(publicSetter);
		} else if (fieldType.isEnum()) {
			Method enumMakerMethod = getEnumMakerMethod(fieldType);
			if (enumMakerMethod != null) {
				setter = makeEnumSetter(publicSetter, enumMakerMethod);
			}
		} else if (Set.class.isAssignableFrom(fieldType)
				|| fieldType.getCanonicalName().startsWith(
						"com.dorvonor.mmeeting.entity")) {
			throw new FieldIsNotSimpleException("Field type "
					+ fieldType.getCanonicalName() + " is not simple.");
		}

		return setter;
	}

	/**
	 * Passes data as it is; if its runtime type does not fit the setter parameter, invoke fails
	 * and the failure is rethrown.
	 */
	private static Setter makeObjectSetter(final Method publicSetter) {
		return new ObjectTypeSetter() {

			@Override
			public void set(Object target, Object data) {
				try {
					publicSetter.invoke(target, data);
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e.getCause());
				}

			}
		};
	}

	/**
	 * Upper-cases the first letter and prefixes set, so name becomes setName. Boolean fields
	 * starting with is drop that prefix, so isActive becomes setActive. Collection fields use add,
	 * so members becomes addMembers. The field name must be non-empty.
	 */
	private static String getCanonicalSetterName(Field field) {
		StringBuilder methodName = new StringBuilder(field.getName());
		methodName.setCharAt(0, Character.toUpperCase(methodName.charAt(0)));
		if (field.getType() == Boolean.class || field.getType() == boolean.class) {
			if (field.getName().startsWith("is")) {
				methodName.replace(0, 2, "set");
			} else {
				methodName.insert(0, "set");
			}
		} else if (Collection.class.isAssignableFrom(field.getType())) {
			methodName.insert(0, "add");
		} else {
			methodName.insert(0, "set");
		}

		return methodName.toString();
	}

	/**
	 * Takes the first type argument, e.g. Long for Set<Long>; a wildcard or type-variable argument
	 * makes the cast fail.
	 */
	private static Class<?> getTypeArgumentOfSetType(ParameterizedType setType) {
		return (Class<?>) setType.getActualTypeArguments()[0];
	}

	/**
	 * Looks up only public methods, inherited ones included; for a Set field the setter is the add
	 * method that takes one element. Any lookup failure, including a raw Set field whose generic
	 * type is not parameterized, is logged and returns null, so the field is skipped.
	 */
	private static Method getPublicSetter(Class<?> clazz, Field field) {
		String setterName = getCanonicalSetterName(field);
		Method setterMethod = null;
		Class<?> entityClass = null;

		try {
			if (Set.class.isAssignableFrom(field.getType())) {
				ParameterizedType ptype = (ParameterizedType) field
						.getGenericType();
				Class<?> cType = getTypeArgumentOfSetType(ptype);
				setterMethod = clazz.getMethod(setterName, cType);
				entityClass = cType;
			} else {
				setterMethod = clazz.getMethod(setterName, field.getType());
				if (field.getType().getCanonicalName().startsWith(
						"com.dorvonor.mmeeting.entity")) {
					entityClass = field.getType();
				}
			}

			// Records the entity class under this class and field so createSetterMap and
			// initSingleEntity can find it.
			if (entityClass != null
					&& entityClass.getCanonicalName().startsWith(
							"com.dorvonor.mmeeting.entity")) {
				clazzes.put(clazz.getName() + "." + field.getName(), entityClass);
			}
		} catch (Exception e) {
			Log.w(TAG, "No public setter for field " + field.getName()
					+ " of " + clazz.getName() + " is found"
					+ " (assumed to be named " + setterName + ").\n"
					+ "Data for this field will be skipped.");
		}

		return setterMethod;
	}

	/**
	 * Null when the enum has no public fromValue(String); the enum field then gets no setter.
	 */
	private static Method getEnumMakerMethod(Class<?> clazz) {
		Method makerMethod = null;
		try {
			makerMethod = clazz.getMethod("fromValue", String.class);
		} catch (Exception e) {
			Log.w(TAG, "No static method fromValue is found for "
					+ clazz.getName() + ".\n"
					+ "Data for this field will be skipped.");
		}

		return makerMethod;
	}

	/**
	 * Only fields declared by the class itself are mapped; inherited fields get no setter.
	 */
	private static HashMap<String, Setter> createSetterMap(Class<?> clazz) {
		HashMap<String, Setter> map = new HashMap<String, Setter>();

		Class<?> currentClass = clazz;
		Field[] fields = currentClass.getDeclaredFields();
		for (Field f : fields) {
			// Must run before the clazzes lookup below, because getPublicSetter is what records
			// the field's entity class.
			Method setter = getPublicSetter(currentClass, f);
			if (setter == null) {
				continue;
			}

			Setter fieldSetter = null;
			boolean fieldIsSimple = true;

			try {
				fieldSetter = makeSimpleTypeSetter(f.getType(), setter);
			} catch (FieldIsNotSimpleException e) {
				fieldIsSimple = false;
			}

			if (!fieldIsSimple) {
				// A Set of entities gets an object setter; a Set of a simple type gets a simple
				// setter for its element type, which calls add with one converted element.
				if (Set.class.isAssignableFrom(f.getType())) {
					if (clazzes.get(currentClass.getName() + "." + f.getName()) != null) {
						fieldSetter = makeObjectSetter(setter);
					} else {
						try {
							fieldSetter = makeSimpleTypeSetter(
									getTypeArgumentOfSetType((ParameterizedType) f
											.getGenericType()), setter);
						} catch (FieldIsNotSimpleException e) {
							e.printStackTrace();
							Log.w(TAG, "Type (" + f.getType().getName()
									+ ") is not supported");
						}
					}
				} else if (f
						.getType()
						.getCanonicalName()
						.startsWith("com.dorvonor.mmeeting.entity")) {
					fieldSetter = makeObjectSetter(setter);
				} else {
					Log.w(TAG, "Type (" + f.getType().getName()
							+ ") is not supported");
				}
			}

			if (fieldSetter != null) {
				map.put(f.getName(), fieldSetter);
			}
		}

		return map;
	}

	private Object target;
	private HashMap<String, Setter> setterMap;

	/**
	 * The setter map is built for the first instance of each class and reused from the static
	 * cache afterwards.
	 */
	public EntityFieldSetter(Object object) {
		this.target = object;
		Class<?> clazz = object.getClass();
		setterMap = setters.get(clazz);
		if (setterMap == null) {
			setterMap = createSetterMap(clazz);
			setters.put(clazz, setterMap);
		}
	}

	/**
	 * Dispatches to a simple or object setter; unknown or skipped fields only log a warning.
	 */
	public void set(String fieldName, Object data) {
		Setter setter = setterMap.get(fieldName);
		if (setter != null) {
			setter.set(target, data);
		} else {
			Log.w(TAG, "Setter for field " + fieldName
					+ " is not found. Data are discarded.");
		}
	}

	/**
	 * Works like set but refuses object-valued fields with a checked exception, for callers that
	 * hold only string data.
	 */
	public void setSimpleType(String fieldName, Object data)
			throws FieldIsNotSimpleException {
		Setter setter = setterMap.get(fieldName);
		if (setter instanceof ObjectTypeSetter) {
			throw new FieldIsNotSimpleException(String.format(
					"Field '%s' is not simple.", fieldName));
		} else if (setter != null) {
			setter.set(target, data);
		} else {
			Log.w(TAG, "Setter for field " + fieldName
					+ " is not found. Data are discarded.");
		}
	}

	/**
	 * Returns a new instance of the entity class recorded for fieldName of the target's class, or
	 * null if none is recorded. The class must have an accessible no-argument constructor.
	 */
	public Object initSingleEntity(String fieldName) {
		Object object = null;
		// Uses the same Class.field key that getPublicSetter wrote, so it depends on a setter map
		// for the target's class having been built, which the constructor ensures.
		Class<?> clazz = clazzes.get(target.getClass().getName() + "." + fieldName);
		if (clazz != null) {
			try {
				object = clazz.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e.getCause());
			}
		}

		return object;
	}
}
