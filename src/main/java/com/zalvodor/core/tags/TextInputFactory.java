package com.zalvodor.core.tags;

import com.zalvodor.core.tags.image.ChoiceBase;
import com.zalvodor.elements.Element;
import com.zalvodor.core.tags.node.InputField;
import com.zalvodor.m.layout.Flow;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.media.util.Params;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

/** Factory fuer Textfelder-Elemente. Erstellt InputField mit Groesse, Eingabebeschraenkung und optionaler Wertbindung. */
public class TextInputFactory {

	/**
	 * Shared small system font; both size calculations below measure with it.
	 */
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	
	/** Erzeugt ein Textfeld aus ParsedTag-Attributen (i=Name, v=Wert, s=Breite, m=Hoechstlaenge, f=Mindestlaenge, n=Dezimal, p=Passwort, o=Wertquelle). Setzt die Eingabebeschraenkung fuer Dezimal/Passwort. */
	public static Element createTextField(Params tag, Flow con,
			Page page) {
		String name = null;
		int width = -1;
		int maxLength = 0;
		int minLength = 0;
		boolean password = false;
		String value = "";
		String valueSource = null;
		boolean decimal = false;
		boolean editable = true;
		// Only the first character of each attribute name is significant; a later duplicate
		// overwrites an earlier one, and 'a' and 'd' both set editable, so the last one wins.
		for (int i = 0; i < tag.keys.length; i++) {
			char code = tag.keys[i].charAt(0);
			if (code == 'i') {
				name = tag.values[i];
			} else if (code == 'v') {
				value = tag.values[i];
			} else if (code == 's') {
				width = ArrayUtils.parseInt(tag.values[i],
						width);
			} else if (code == 'm') {
				maxLength = ArrayUtils.parseInt(tag.values[i],
						maxLength);
			} else if (code == 'f') {
				minLength = ArrayUtils.parseInt(tag.values[i],
						minLength);
			} else if (code == 'n') {
				decimal = ArrayUtils
						.parseBoolean(tag.values[i]);
			} else if (code == 'p') {
				password = ArrayUtils.parseBoolean(tag.values[i]);
			} else if (code == 'a') {
				editable = ArrayUtils.parseBoolean(tag.values[i]);
			} else if (code == 'o') {
				valueSource = tag.values[i];
			} else if (code == 'd') {
				editable = !ArrayUtils.parseBoolean(tag.values[i]);
			}
		}

		if (name == null) {
			return null;
		}

		// The 'o' value must look like "c|rest", where the first character selects the property
		// source; with no '|', substring(0, -1) throws.
		if (valueSource != null) {
			int pos = valueSource.indexOf('|');
			char type = valueSource.substring(0, pos).charAt(0);
			valueSource = valueSource.substring(pos + 1);
			value = ConditionTags.resolveProperty(type, valueSource, true,
					con, page);
			if (value == null) {
				value = "";
			}
		}
		
		// Password replaces decimal when both are set, because the constraint is assigned, not
		// combined.
		int constraints = 0;
		if (decimal){
			constraints = TextField.DECIMAL;
		}
		if (password){
			constraints = TextField.PASSWORD;
		}
		return new InputField(getFieldSize(width, con), value, name,
				computeColumns(width, con.width), maxLength, minLength, constraints,
				editable, password, con.scope,
				(ChoiceBase) PageLoader.findHandler(ChoiceBase.TYPE_ID)
		);
	}

	public static int[] getFieldSize(int width, Flow con) {
		int w = con.width;
		int h = font.getHeight() + 4;
		w -= 2;
		w -= con.x;
		w += con.leftMargin;
		if (width > 0) {
			// An explicit width sizes the field at (m-width+1)*(width+1)+4 pixels; with m=6 and
			// width 10 that gives 81.
			w = (font.charWidth('m') + 1) * (width + 1) + 4;
		}
		return PageLoader.computeBounds(w, h, con);
	}

	public static int computeColumns(int width, int available) {
		int cw = font.charWidth('m');
		// The requested column count is kept only when it fits; otherwise as many columns as fit in
		// available are counted, starting at one.
		if (width > 0 && (cw + 1) * (width + 1) + 4 < available) {
			return width;
		}
		int col = 1;
		int w = 8 + cw;
		while (w < available) {
			col++;
			w += cw + 1;
		}
		return col;
	}
}
