/*
 * Converts between annotated objects and TiMessage header lists by reflection. Each public field
 * carrying TiFieldAnnotation maps to headers whose type byte equals the annotation id. getMessage
 * walks a class's fields and emits headers, and getObject parses bytes and writes header values
 * into a new instance. Both directions, and getFields, share one cache of 256-slot field tables
 * keyed by class name, so whichever method sees a class first scans it for the others. Lists
 * become repeated headers under one id, and nested objects travel as the bytes of their own
 * encoded message.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.titrace.TiTracer;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * @description 反序列化
 */
public class TiObjectConverter {
	private static final TiTracer tracer = TiTracer.create(TiObjectConverter.class);

	/**
	 * Message id used when the class has no TiClassAnnotation, and by the overloads that take no
	 * id.
	 */
	private static final byte DEFAULT_ID = 1;

	/**
	 * Compared against Class.getName() of each field's type to pick the encoding; "[B" is the
	 * runtime name of byte[], and "int", "long" and "boolean" are the primitive names.
	 */
	public static final String STRING = "java.lang.String";
	public static final String Int = "int";
	public static final String INTEGER = "java.lang.Integer";
	public static final String Long = "long";
	public static final String LONG = "java.lang.Long";
	public static final String BYTEARRAY = "[B";
	public static final String ARRAYLIST = "java.util.ArrayList";
	public static final String BOOLEAN = "boolean";
	
	/**
	 * Class name -> annotated fields indexed by their id. Shared concurrent cache; concurrent first
	 * use of a class may build its field table twice, and the later put simply replaces the
	 * earlier one.
	 */
	private static final ConcurrentHashMap<String, Field[]> _typeBuffer = new ConcurrentHashMap<String, Field[]>();

	/**
	 * Returns null for a null buffer, when parsing yields null, when the message has no headers,
	 * or when any exception is thrown while building, which is logged. cls needs an accessible
	 * no-argument constructor for newInstance.
	 */
	public static <E> E getObject(Class<E> cls, byte[] buff){
		if(buff == null){
			return null;
		}
		try {
			TiMessage msg = TiMessageParser.parse(buff);
			if(msg == null){
				return null;
			}
			if(msg.getHeaders().size() == 0){
				return null;
			}
			E obj = cls.newInstance();
			String className = cls.getName();
			Field[] fields = _typeBuffer.get(className);
			if(fields == null){
				// getFields returns public fields only, inherited ones included, so non-public
				// annotated fields are never filled.
				fields = cls.getFields();
				// Index is the annotation id masked to 0..255, one slot per id, and two fields
				// sharing an id leave only the later one.
				Field[] array = new Field[256];
				for (int i = 0; i < fields.length; i++) {
					TiFieldAnnotation annotation = fields[i].getAnnotation(TiFieldAnnotation.class);
					if(annotation == null){
						continue;
					}
					array[annotation.id() & 0xFF] = fields[i];
				}
				_typeBuffer.put(className, array);
				fields = array;
			}
			for (TiHeader header : msg.getHeaders()) {
				if(header.getValue() == null){
					continue;
				}
				// Masking keeps ids 128..255 from going negative; e.g. a type byte of -1 selects
				// slot 255.
				int id = (header.getType() & 0xFF);
				if(id < fields.length){
					Field field = fields[id];
					if(field == null){
						continue;
					}
					TiFieldAnnotation meta = field.getAnnotation(TiFieldAnnotation.class);
					if(meta == null){
						continue;
					}
					switch (field.getType().getName()) {
					case INTEGER:
						field.set(obj, header.getInt());
						break;
					case Int:
						field.setInt(obj, header.getInt());
						break;
					case STRING:
						field.set(obj,header.getString());
						break;
					case Long:
						field.setLong(obj, header.getLong());
						break;
					case LONG:
						field.set(obj,header.getLong());
						break;
					case BOOLEAN:
						// header was already dereferenced above, so this always stores true;
						// getMessage writes a boolean header only for true, so an absent header
						// leaves the field false.
						field.setBoolean(obj, header == null?false:true);
						break;
					case BYTEARRAY:
						field.set(obj,header.getValue());
						break;
					case ARRAYLIST:
						switch (meta.fieldtype()) {
						// Each list case reuses the list already in the field or installs a new
						// one, so repeated headers append in message order. A header with a
						// non-null but empty value creates the list without adding to it;
						// getMessage writes one value-less header for an empty list.
						case StringArray:
							@SuppressWarnings("unchecked")
							ArrayList<String> ss = (ArrayList<String>) field.get(obj);
							if(ss == null){
								ss = new ArrayList<String>();
								field.set(obj, ss);
							}
							if(header.getValue()!=null && header.getValue().length>0){
								ss.add(header.getString());
							}
							break;
						case IntArray:
							@SuppressWarnings("unchecked")
							ArrayList<Integer> ii = (ArrayList<Integer>) field.get(obj);
							if(ii == null){
								ii = new ArrayList<Integer>();
								field.set(obj, ii);
							}
							if(header.getValue()!=null && header.getValue().length>0){
								ii.add(header.getInt());
							}
							break;
						case LongArray:
							@SuppressWarnings("unchecked")
							ArrayList<Long> ll = (ArrayList<Long>) field.get(obj);
							if(ll == null){
								ll = new ArrayList<Long>();
								field.set(obj, ll);
							}
							if(header.getValue()!=null && header.getValue().length>0){
								ll.add(header.getLong());
							}
							break;
						case BytesArray:
							@SuppressWarnings("unchecked")
							ArrayList<byte[]> bs = (ArrayList<byte[]>) field.get(obj);
							if(bs == null){
								bs = new ArrayList<byte[]>();
								field.set(obj, bs);
							}
							if(header.getValue()!=null && header.getValue().length>0){
								bs.add(header.getValue());
							}
							break;
						case ObjectArray:
							try {
								@SuppressWarnings("unchecked")
								ArrayList<Object> os = (ArrayList<Object>) field.get(obj);
								if(os == null){
									os = new ArrayList<Object>();
									field.set(obj, os);
								}
								if(header.getValue()!=null && header.getValue().length>0){
									// The element class comes from the field's generic type
									// argument, so the field must be declared as ArrayList of a
									// concrete class; elements that decode to null are dropped.
									Object o = getObject((Class<?>) ((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0], header.getValue());
									if(o != null)
										os.add(o);
								}
							} catch (SecurityException e) {
								e.printStackTrace();
							}
							break;
						default:
							break;
						}
						break;
					default:
						// Any other field type is decoded only when marked Object, as a nested
						// message in the header value; a scalar field seen twice keeps the last
						// value.
						if(meta.fieldtype() == TiFieldAnnotation.TiFieldType.Object){
							field.set(obj,getObject((Class<?>) field.getGenericType(), header.getValue()));
						}
					}
				}
				
			}
			return obj;
		} catch (Exception e) {
			tracer.Error(e);
			return null;
		}
	}

	/**
	 * getMessage returns a message on every path, so toBytes always has a receiver.
	 */
	public static byte[] getBytes(Object obj){
		return getMessage(obj).toBytes();
	}
	public static byte[] getBytes(Object obj, byte id){
		return getMessage(obj,id).toBytes();
	}
	public static TiMessage getMessage(Object obj) {
		return getMessage(obj,DEFAULT_ID);
	}
	/**
	 * The id argument is used only for the empty message returned when obj is null or encoding
	 * throws; a successful encoding takes its id from TiClassAnnotation or DEFAULT_ID. Headers
	 * come out in ascending annotation id because the loop walks table slots in order, e.g. ids 3
	 * then 7 regardless of declaration order.
	 */
	public static TiMessage getMessage(Object obj, byte id) {
		if(obj == null){
			return new TiMessage(id);
		}
		Class<? extends Object> cls = obj.getClass();
		String className = cls.getName();
		Field[] fields = _typeBuffer.get(className);
		if(fields == null){
			fields = cls.getFields();
			Field[] array = new Field[256];
			for (int i = 0; i < fields.length; i++) {
				TiFieldAnnotation annotation = fields[i].getAnnotation(TiFieldAnnotation.class);
				if(annotation == null){
					continue;
				}
				array[annotation.id() & 0xFF] = fields[i];
			}
			_typeBuffer.put(className, array);
			fields = array;
		}
		try {
			TiClassAnnotation annotation = cls.getAnnotation(TiClassAnnotation.class);
			TiRequest msg = null;
			if(annotation != null){
				msg = new TiRequest(annotation.id());
			}else{
				msg = new TiRequest(DEFAULT_ID);
			}
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				if(field == null){
					continue;
				}
				field.setAccessible(true);
				Object object = field.get(obj);
				// A null field writes no header, so the receiver leaves it as the new instance
				// holds it.
				if(object == null){
					continue;
				}
				TiFieldAnnotation meta = field.getAnnotation(TiFieldAnnotation.class);
				if(meta == null){
					continue;
				}
				switch (field.getType().getName()) {
				case INTEGER:
					msg.addHeader(new TiHeader(meta.id(), (Integer)object));
					break;
				case Int:
					msg.addHeader(new TiHeader(meta.id(), field.getInt(obj)));
					break;
				case STRING:
					msg.addHeader(new TiHeader(meta.id(), (String) object));
					break;
				case Long:
					msg.addHeader(new TiHeader(meta.id(), field.getLong(obj)));
					break;
				case LONG:
					msg.addHeader(new TiHeader(meta.id(), (Long) object));
					break;
				case BOOLEAN:
					// false writes nothing, since getObject treats any header for a boolean field
					// as true.
					if(field.getBoolean(obj) == true){
						msg.addHeader(new TiHeader(meta.id(),1));
					}
					break;
				case BYTEARRAY:
					msg.addHeader(new TiHeader(meta.id(),(byte[])object));
					break;
				case ARRAYLIST:
					switch (meta.fieldtype()) {
					case StringArray:
						@SuppressWarnings("unchecked")
						ArrayList<String> ss = (ArrayList<String>) object;
						// An empty list still sends one header with no value, so the id appears
						// even with no elements; otherwise each element gets its own header under
						// the same id.
						if(ss.size() == 0){
							msg.addHeader(new TiHeader(meta.id()));
						}
						for (String string : ss) {
							msg.addHeader(new TiHeader(meta.id(), string));
						}
						break;
					case IntArray:
						@SuppressWarnings("unchecked")
						ArrayList<Integer> ii = (ArrayList<Integer>) object;
						if(ii.size() == 0){
							msg.addHeader(new TiHeader(meta.id()));
						}
						for (Integer i2 : ii) {
							msg.addHeader(new TiHeader(meta.id(), i2));
						}
						break;
					case LongArray:
						@SuppressWarnings("unchecked")
						ArrayList<Long> ll = (ArrayList<Long>) object;
						if(ll.size() == 0){
							msg.addHeader(new TiHeader(meta.id()));
						}
						for (Long l : ll) {
							msg.addHeader(new TiHeader(meta.id(), l));
						}
						break;
					case BytesArray:
						@SuppressWarnings("unchecked")
						ArrayList<byte[]> bb = (ArrayList<byte[]>) object;
						if(bb.size() == 0){
							msg.addHeader(new TiHeader(meta.id()));
						}
						for (byte[] bs : bb) {
							msg.addHeader(new TiHeader(meta.id(), bs));
						}
						break;
					case ObjectArray:
						@SuppressWarnings("unchecked")
						ArrayList<Object> oo = (ArrayList<Object>) object;
						if(oo.size() == 0){
							msg.addHeader(new TiHeader(meta.id()));
						}
						for (Object o : oo) {
							// Each element is encoded as a complete message of its own class and
							// carried as this header's bytes.
							msg.addHeader(new TiHeader(meta.id(), TiObjectConverter.getBytes(o)));
						}
						break;
					default:
						break;
					}
					break;
				default:
					// Other field types are sent only when marked Object; unmarked fields of other
					// types are omitted.
					if(meta.fieldtype() == TiFieldAnnotation.TiFieldType.Object){
						msg.addHeader(new TiHeader(meta.id(), TiObjectConverter.getBytes(object)));
					}
				}
				
			}
			return msg;
		} catch (Exception e) {
			tracer.Error(e);
			return new TiMessage(id);
		}
	}
	/**
	 * Returns the cached 256-slot table indexed by annotation id, building it on first use; unused
	 * ids are null slots, so callers must null-check each entry.
	 */
	public static Field[] getFields(Class<?> clz) {
		Field[] result = _typeBuffer.get(clz.getName());
		if(result == null){
			result = clz.getFields();
			Field[] array = new Field[256];
			for (int i = 0; i < result.length; i++) {
				TiFieldAnnotation annotation = result[i].getAnnotation(TiFieldAnnotation.class);
				if(annotation == null){
					continue;
				}
				array[annotation.id() & 0xFF] = result[i];
			}
			_typeBuffer.put(clz.getName(), array);
			result = array;
		}
		return result;
	}

	/**
	 * True once any converter method has built the field table for this class; a null class gives
	 * false.
	 */
	public static boolean contain(Class<? extends Object> className) {
		if(className != null && _typeBuffer.get(className.getName())!=null){
			return true;
		}
		return false;
	}
}
