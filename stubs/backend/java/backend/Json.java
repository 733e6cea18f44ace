/*
 * Json also accepts some input that RFC 8259 rejects: see the number and escape notes below.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for a JSON library on the replacement backend's side (org.json is only in android-all,
 * which the server does not use): objects are LinkedHashMap, arrays ArrayList, numbers Long or
 * Double, plus String, Boolean and null. It writes ASCII only (any other character escaped), so a
 * reader gets the same text whatever its default charset.
 */
final class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.ws();
		if (p.i != text.length()) throw new IllegalArgumentException("JSON: trailing text at " + p.i);
		return v;
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
	}

	private boolean eat(char c) {
		ws();
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!eat(c)) throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i);
	}

	private Object value() {
		ws();
		if (eat('{')) {
			Map<String, Object> m = new LinkedHashMap<>();
			if (eat('}')) return m;
			do {
				ws();
				String k = string();
				expect(':');
				m.put(k, value());
			} while (eat(','));
			expect('}');
			return m;
		}
		if (eat('[')) {
			List<Object> l = new ArrayList<>();
			if (eat(']')) return l;
			do l.add(value()); while (eat(','));
			expect(']');
			return l;
		}
		if (i < s.length() && s.charAt(i) == '"') return string();
		for (Object w : new Object[] {true, false, null}) {
			if (s.startsWith(String.valueOf(w), i)) {
				i += String.valueOf(w).length();
				return w;
			}
		}
		// Numbers are lexed loosely, so "+5", "1." and "007" parse as 5.0, 1.0 and 7, where RFC
		// 8259 rejects all three.
		int st = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		String n = s.substring(st, i);
		if (n.isEmpty()) throw new IllegalArgumentException("JSON: value expected at " + st);
		return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
	}

	private String string() {
		if (s.charAt(i++) != '"') throw new IllegalArgumentException("JSON: string expected at " + (i - 1));
		StringBuilder b = new StringBuilder();
		for (char c; (c = s.charAt(i++)) != '"';) {
			if (c == '\\') {
				c = s.charAt(i++);
				// An escape outside bfnrtu, such as \q, keeps the bare letter here, where RFC 8259
				// rejects the string.
				int k = "bfnrt".indexOf(c);
				if (k >= 0) c = "\b\f\n\r\t".charAt(k);
				else if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
					i += 4;
				}
			}
			b.append(c);
		}
		return b.toString();
	}

	static String write(Object o) {
		StringBuilder b = new StringBuilder();
		write(o, b);
		return b.toString();
	}

	private static void write(Object o, StringBuilder b) {
		if (o instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				sep = ",";
				write(String.valueOf(e.getKey()), b);
				b.append(':');
				write(e.getValue(), b);
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			String sep = "";
			for (Object v : (List<?>) o) {
				b.append(sep);
				sep = ",";
				write(v, b);
			}
			b.append(']');
		} else if (o instanceof String) {
			b.append('"');
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		} else if (o instanceof Double && !Double.isFinite((Double) o)) {
			b.append("null");
		} else {
			b.append(o);
		}
	}
}
