/*
 * Round-trips an object holding one field of each supported kind through
 * TiObjectConverter.getBytes and getObject, and checks that every value comes back. Each field is
 * marked with a TiFieldAnnotation id, list fields also name their element kind, and the message id
 * comes from TiClassAnnotation.
 */
package com.brilerix.ticommon.tiutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation.TiFieldType;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class TiObjectConverterTest {

	/**
	 * Used as a single nested field, as list elements, and by TiFileUtilsTest; it has a public
	 * no-argument constructor alongside the two-value one the tests call.
	 */
	public static class Inner {
		@TiFieldAnnotation(id = 1)
		public String Name;
		@TiFieldAnnotation(id = 2)
		public int Value;

		public Inner() {
		}

		Inner(String name, int value) {
			Name = name;
			Value = value;
		}
	}

	/**
	 * The class id 0x21 is what getMessage(sample).getId() returns.
	 */
	@TiClassAnnotation(id = 0x21)
	public static class Sample {
		@TiFieldAnnotation(id = 1)
		public String Text;
		@TiFieldAnnotation(id = 2)
		public int Number;
		@TiFieldAnnotation(id = 3)
		public Integer Boxed;
		@TiFieldAnnotation(id = 4)
		public long Big;
		@TiFieldAnnotation(id = 5)
		public Long BoxedBig;
		@TiFieldAnnotation(id = 6)
		public boolean Flag;
		/**
		 * Left at its default of false, so the copy must read false too.
		 */
		@TiFieldAnnotation(id = 7)
		public boolean Unset;
		@TiFieldAnnotation(id = 8)
		public byte[] Raw;
		/**
		 * Each ArrayList field names its element kind through fieldtype, because Java erases a
		 * generic list's element type at runtime.
		 */
		@TiFieldAnnotation(id = 9, fieldtype = TiFieldType.StringArray)
		public ArrayList<String> Strings;
		@TiFieldAnnotation(id = 10, fieldtype = TiFieldType.IntArray)
		public ArrayList<Integer> Ints;
		@TiFieldAnnotation(id = 11, fieldtype = TiFieldType.LongArray)
		public ArrayList<Long> Longs;
		@TiFieldAnnotation(id = 12, fieldtype = TiFieldType.BytesArray)
		public ArrayList<byte[]> Blobs;
		@TiFieldAnnotation(id = 13, fieldtype = TiFieldType.ObjectArray)
		public ArrayList<Inner> Inners;
		@TiFieldAnnotation(id = 14)
		public Inner Nested;
	}

	@Test
	public void roundTripsEveryFieldKind() {
		Sample sample = new Sample();
		sample.Text = "text";
		sample.Number = -7;
		sample.Boxed = 8;
		// 1L << 40 is 1099511627776, which is beyond int range, so the full long value must
		// survive the round trip.
		sample.Big = 1L << 40;
		sample.BoxedBig = -9L;
		sample.Flag = true;
		sample.Raw = new byte[] { 1, 2, 3 };
		sample.Strings = new ArrayList<String>(Arrays.asList("a", "b"));
		sample.Ints = new ArrayList<Integer>(Arrays.asList(1, 2, 3));
		// An empty list must come back as an empty list, not as null.
		sample.Longs = new ArrayList<Long>();
		sample.Blobs = new ArrayList<byte[]>(Arrays.asList(new byte[] { 4 }, new byte[] { 5, 6 }));
		sample.Inners = new ArrayList<Inner>(Arrays.asList(new Inner("x", 1), new Inner("y", 2)));
		sample.Nested = new Inner("n", 3);

		assertEquals(0x21, TiObjectConverter.getMessage(sample).getId());
		// getBytes serializes the sample, and getObject builds a new Sample from those bytes.
		Sample copy = TiObjectConverter.getObject(Sample.class, TiObjectConverter.getBytes(sample));
		assertEquals("text", copy.Text);
		assertEquals(-7, copy.Number);
		assertEquals(Integer.valueOf(8), copy.Boxed);
		assertEquals(1L << 40, copy.Big);
		assertEquals(Long.valueOf(-9), copy.BoxedBig);
		assertTrue(copy.Flag);
		assertFalse(copy.Unset);
		assertArrayEquals(new byte[] { 1, 2, 3 }, copy.Raw);
		assertEquals(Arrays.asList("a", "b"), copy.Strings);
		assertEquals(Arrays.asList(1, 2, 3), copy.Ints);
		assertTrue(copy.Longs.isEmpty());
		assertEquals(2, copy.Blobs.size());
		assertArrayEquals(new byte[] { 5, 6 }, copy.Blobs.get(1));
		assertEquals(2, copy.Inners.size());
		assertEquals("y", copy.Inners.get(1).Name);
		assertEquals(2, copy.Inners.get(1).Value);
		assertEquals("n", copy.Nested.Name);
		assertEquals(3, copy.Nested.Value);

		// A null byte array gives null rather than an exception.
		assertNull(TiObjectConverter.getObject(Sample.class, null));
	}
}
