/*
 * Encodes and decodes the theme message by hand in protobuf wire format, without generated code.
 * Builders fill ThemeData and ThemeEntry, and toByteArray writes each entry as a nested
 * length-delimited field 1 followed by the scalar fields in field-number order. parseFrom reads
 * the whole stream into memory and walks it with Reader. Fields missing from the bytes keep their
 * defaults (empty strings, 0, false), and unknown fields are skipped, so data with extra fields
 * still parses.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The theme file message (.slq holds it gzip-compressed), in protobuf wire format:
 * ThemeData {1 repeated ThemeEntry entries; 2 themeName; 3 parentTheme; 4 packageName;
 * 5 engineVersion; 6 author; 7 isOverlay; 8 isDark}, ThemeEntry {1 name; 2 value}.
 */
public class ThemeProto {
	public static class ThemeEntry {
		/**
		 * Because of the empty defaults, a parsed entry never holds null, even when a field is
		 * missing from the bytes.
		 */
		private String name = "", value = "";

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public static ThemeEntryBuilder newBuilder() {
			return new ThemeEntryBuilder();
		}

		byte[] toByteArray() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// writeString leaves out a null name or value, and a parser then reads it back as the
			// empty string.
			writeString(out, 1, name);
			writeString(out, 2, value);
			return out.toByteArray();
		}

		static ThemeEntry parseFrom(byte[] data) throws IOException {
			ThemeEntry e = new ThemeEntry();
			Reader r = new Reader(data);
			while (r.more()) {
				int tag = (int) r.varint();
				// A tag is the field number shifted left by 3, with the wire type in the low bits:
				// field 1 length-delimited is 1<<3|2 = 10, and field 2 is 18.
				if (tag == (1 << 3 | 2)) e.name = r.string();
				else if (tag == (2 << 3 | 2)) e.value = r.string();
				else r.skip(tag);
			}
			return e;
		}
	}

	public static class ThemeEntryBuilder {
		/**
		 * build returns this same instance, so setter calls made after build still change the
		 * built entry; the ThemeData builder works the same way.
		 */
		private final ThemeEntry entry = new ThemeEntry();

		public ThemeEntryBuilder setName(String name) {
			entry.name = name;
			return this;
		}

		public ThemeEntryBuilder setValue(String value) {
			entry.value = value;
			return this;
		}

		public ThemeEntry build() {
			return entry;
		}
	}

	public static class ThemeData {
		private final List<ThemeEntry> entries = new ArrayList<>();
		private String themeName = "", parentTheme = "", packageName = "", author = "";
		private int engineVersion;
		private boolean isOverlay, isDark;

		public List<ThemeEntry> getEntriesList() {
			// Returns the live list, not a copy, so adding to it changes what toByteArray writes.
			return entries;
		}

		public String getThemeName() {
			return themeName;
		}

		public String getParentTheme() {
			return parentTheme;
		}

		public String getPackageName() {
			return packageName;
		}

		public int getEngineVersion() {
			return engineVersion;
		}

		public String getAuthor() {
			return author;
		}

		public boolean getIsOverlay() {
			return isOverlay;
		}

		public boolean getIsDark() {
			return isDark;
		}

		public static ThemeDataBuilder newBuilder() {
			return new ThemeDataBuilder();
		}

		public byte[] toByteArray() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (ThemeEntry e : entries) {
				// Each entry is encoded on its own first, because the length prefix of field 1
				// must be known before its bytes are written.
				writeBytes(out, 1, e.toByteArray());
			}
			writeString(out, 2, themeName);
			writeString(out, 3, parentTheme);
			writeString(out, 4, packageName);
			// Field 5 uses wire type 0, so its tag is just 5<<3 = 40; a negative version is
			// sign-extended to a long and takes ten bytes.
			writeVarint(out, 5 << 3, engineVersion);
			writeString(out, 6, author);
			// Booleans go out as the varint 1 or 0; the parser treats any non-zero value as true.
			writeVarint(out, 7 << 3, isOverlay ? 1 : 0);
			writeVarint(out, 8 << 3, isDark ? 1 : 0);
			return out.toByteArray();
		}

		public static ThemeData parseFrom(InputStream is) throws IOException {
			// The stream is read to its end in 4096-byte chunks and parsed from one array; it is
			// not closed here.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = is.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			ThemeData d = new ThemeData();
			Reader r = new Reader(buffer.toByteArray());
			while (r.more()) {
				int tag = (int) r.varint();
				switch (tag) {
					case 1 << 3 | 2: d.entries.add(ThemeEntry.parseFrom(r.bytes())); break;
					case 2 << 3 | 2: d.themeName = r.string(); break;
					case 3 << 3 | 2: d.parentTheme = r.string(); break;
					case 4 << 3 | 2: d.packageName = r.string(); break;
					// The varint is cast to int, so only its low 32 bits are kept.
					case 5 << 3: d.engineVersion = (int) r.varint(); break;
					case 6 << 3 | 2: d.author = r.string(); break;
					case 7 << 3: d.isOverlay = r.varint() != 0; break;
					case 8 << 3: d.isDark = r.varint() != 0; break;
					// Any other tag is skipped by its wire type, including a known field number
					// that arrives with an unexpected wire type, such as 42 for field 5.
					default: r.skip(tag);
				}
			}
			return d;
		}

		public static class ThemeDataBuilder {
			private final ThemeData data = new ThemeData();

			public ThemeDataBuilder addEntries(ThemeEntry entry) {
				data.entries.add(entry);
				return this;
			}

			public ThemeDataBuilder setThemeName(String v) {
				data.themeName = v;
				return this;
			}

			public ThemeDataBuilder setParentTheme(String v) {
				data.parentTheme = v;
				return this;
			}

			public ThemeDataBuilder setPackageName(String v) {
				data.packageName = v;
				return this;
			}

			public ThemeDataBuilder setEngineVersion(int v) {
				data.engineVersion = v;
				return this;
			}

			public ThemeDataBuilder setAuthor(String v) {
				data.author = v;
				return this;
			}

			public ThemeDataBuilder setIsOverlay(boolean v) {
				data.isOverlay = v;
				return this;
			}

			public ThemeDataBuilder setIsDark(boolean v) {
				data.isDark = v;
				return this;
			}

			public ThemeData build() {
				return data;
			}
		}
	}

	private static void writeVarint(ByteArrayOutputStream out, int tag, long v) {
		writeRaw(out, tag);
		writeRaw(out, v);
	}

	private static void writeRaw(ByteArrayOutputStream out, long v) {
		// Writes seven bits per byte, low group first, with the high bit set on every byte but the
		// last: 300 becomes 0xAC 0x02. The unsigned shift lets negative values end after ten
		// bytes.
		while ((v & ~0x7FL) != 0) {
			out.write((int) (v & 0x7F) | 0x80);
			v >>>= 7;
		}
		out.write((int) v);
	}

	private static void writeBytes(ByteArrayOutputStream out, int field, byte[] b) {
		// A length-delimited field is its tag field<<3|2, then the byte count as a varint, then
		// the bytes.
		writeRaw(out, field << 3 | 2);
		writeRaw(out, b.length);
		out.write(b, 0, b.length);
	}

	private static void writeString(ByteArrayOutputStream out, int field, String s) {
		if (s != null) writeBytes(out, field, s.getBytes(StandardCharsets.UTF_8));
	}

	private static class Reader {
		private final byte[] data;
		private int pos;

		Reader(byte[] data) {
			this.data = data;
		}

		boolean more() {
			return pos < data.length;
		}

		long varint() throws IOException {
			long v = 0;
			// The loop runs at most ten times, enough for 64 bits; if the tenth byte still has its
			// high bit set, the varint is rejected as malformed.
			for (int shift = 0; shift < 64; shift += 7) {
				if (pos >= data.length) throw new IOException("Truncated theme data");
				byte b = data[pos++];
				v |= (long) (b & 0x7F) << shift;
				if ((b & 0x80) == 0) return v;
			}
			throw new IOException("Malformed varint in theme data");
		}

		byte[] bytes() throws IOException {
			int len = (int) varint();
			// The length is checked against the bytes that remain, so a truncated field throws
			// IOException instead of reading past the array.
			if (len < 0 || pos + len > data.length) throw new IOException("Truncated theme data");
			byte[] b = new byte[len];
			System.arraycopy(data, pos, b, 0, len);
			pos += len;
			return b;
		}

		String string() throws IOException {
			return new String(bytes(), StandardCharsets.UTF_8);
		}

		void skip(int tag) throws IOException {
			// The wire type is the low three bits of the tag: 0 is a varint, 1 is eight fixed
			// bytes, 2 is length-delimited, and 5 is four fixed bytes. The group types 3 and 4,
			// and anything else, throw.
			switch (tag & 7) {
				case 0: varint(); break;
				case 1: pos += 8; break;
				case 2: bytes(); break;
				case 5: pos += 4; break;
				default: throw new IOException("Unknown wire type in theme data");
			}
		}
	}
}
