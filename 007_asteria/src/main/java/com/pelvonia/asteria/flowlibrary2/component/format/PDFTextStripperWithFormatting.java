/*
 * Extends the PDFBox text stripper so the extracted text keeps the horizontal layout of the page,
 * using spaces. startDocument redirects the stripper's output into a buffer. Each writeString call
 * records a text entry with its start and end x, starts a new line whenever y changes and tallies
 * spacing between glyphs. endDocument restores the real writer and picks the most frequent spacing
 * as the width of one space. It then writes each entry preceded by as many spaces as fit the
 * distance from the leftmost x or from the previous entry, and resets all state so the instance
 * can be reused.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class PDFTextStripperWithFormatting extends PDFTextStripper {
	private float _leftMostX = Float.MAX_VALUE;
	private Map<Integer, Integer> _spaceSizeOccurrences = new HashMap<>();
	private List<List<TextEntry>> _lines = new ArrayList<>();
	private Writer _outputOriginal;

	/**
	 * Set to -1 so the first positioned string always starts a new line.
	 */
	private float _lasty = -1;

	List<TextEntry> _currentLine = new ArrayList<>();

	public PDFTextStripperWithFormatting() throws IOException {
	}

	@Override
	protected void startDocument(PDDocument document) throws IOException {
		// From here on, anything the superclass writes, such as separators, lands in a buffer that
		// addTextFromSuperClass collects.
		_outputOriginal = output;
		output = new StringWriter();
	}

	@Override
	protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
		// Buffered superclass output is stored as its own entry before this string, so the two
		// keep their order.
		addTextFromSuperClass();

		if (textPositions.isEmpty()) {
			createNewLine();
			_currentLine.add(new TextEntry(0, 0, text));
			return;
		}

		float positionX = textPositions.get(0).getX();
		float positionY = textPositions.get(0).getY();
		// This is the x of the last glyph's start, not the right edge of the string.
		float positionXEnd = textPositions.get(textPositions.size()-1).getX();

		if (_lasty != positionY) {
			// New line
			createNewLine();
		}

		if (_leftMostX > positionX) {
			// Left most point for the document
			_leftMostX = positionX;
		}

		// primitive solution for spaces
		if (textPositions.size() > 1) {
			addSpaceSizeOccurrence(textPositions.get(1).getX(), textPositions.get(0).getX());
		}
		if (textPositions.size() > 2) {
			addSpaceSizeOccurrence(textPositions.get(2).getX(), textPositions.get(1).getX());
		}

		_currentLine.add(new TextEntry(positionX, positionXEnd, text));

		_lasty = positionY;
	}

	@Override
	protected void endDocument(PDDocument document) throws IOException {
		// The last line is never closed by createNewLine, so it is added here.
		if (_currentLine != null) {
			_lines.add(_currentLine);
		}

		output = _outputOriginal;
		float lastx = -1;
		boolean newLine = true;
		String lineSeparator = LINE_SEPARATOR;
		int spaceSize = getSpaceSizeWithMaxOccurrence();

		for (List<TextEntry> line : _lines) {
			for (TextEntry entry : line) {
				float positionX = entry.getPositionStart();

				if (newLine) {
					// Alignment for start of line
					writeSpaces(output, _leftMostX, positionX, spaceSize);
				} else {
					// Gap between entries on the same line
					if ((positionX - lastx) > spaceSize) {
						writeSpaces(output, lastx + spaceSize, positionX, spaceSize);
					}
				}

				output.write(entry.getText());
				lastx = entry.getPositionEnd();
				newLine = false;

				// An entry containing a separator makes the next entry be aligned as a line start.
				if (entry.getText().contains(lineSeparator)) {
					newLine = true;
				}
			}
		}

		reset();
	}

	private void reset() {
		this._leftMostX = Float.MAX_VALUE;
		this._spaceSizeOccurrences = new HashMap<>();
		this._lines = new ArrayList<>();
		this._outputOriginal = null;
		this._lasty = -1;
		this._currentLine = new ArrayList<>();
	}

	private void writeSpaces(Writer outputWriter, float left, float positionX, int spaceSize) throws IOException {
		int numOfSpaces = 0;
		StringBuilder spaces = new StringBuilder();

		if (positionX > left) {
			// The count is truncated: with left 50, positionX 62 and spaceSize 5, two spaces are
			// written. spaceSize is never 0, because only positive sizes are counted and the
			// default is 5.
			numOfSpaces = (int)((positionX - left) / spaceSize);
		}

		for (int i = 0; i < numOfSpaces; i++) {
			spaces.append(" ");
		}

		outputWriter.write(spaces.toString());
	}

	private void createNewLine() {
		if (_currentLine != null) {
			_lines.add(_currentLine);
		}

		_currentLine = new ArrayList<>();
	}

	private void addTextFromSuperClass() {
		if (output.toString().length() > 0) {
			float xStart = 0;
			float xEnd = 0;

			// Flushed text takes the coordinates of the previous entry, so the next gap is still
			// measured from that entry's end.
			if (_currentLine.size() > 0) {
				TextEntry lastEntry = _currentLine.get(_currentLine.size() - 1);
				xStart = lastEntry.getPositionStart();
				xEnd = lastEntry.getPositionEnd();
			}

			_currentLine.add(new TextEntry(xStart, xEnd, output.toString()));
			output = new StringWriter();
		}
	}

	private void addSpaceSizeOccurrence(float positionLeft, float positionRight) {
		int spaceSize = (int)(positionRight - positionLeft);

		if (spaceSize > 0) {
			// computeIfAbsent inserts 0 for a new size; the incremented count is then stored back
			// with put.
			Integer spaceSizeOccurrence = _spaceSizeOccurrences.computeIfAbsent(spaceSize, v -> 0);
			spaceSizeOccurrence += 1;
			_spaceSizeOccurrences.put(spaceSize, spaceSizeOccurrence);
		}
	}

	/**
	 * Ties go to the smaller size, so {4:3, 6:3} yields 4. When nothing was counted, the result is
	 * 5.
	 */
	private int getSpaceSizeWithMaxOccurrence() {
		int maxOccurrence = 0;
		int spaceSize = 5;

		for (Map.Entry<Integer, Integer> entry : _spaceSizeOccurrences.entrySet()) {
			if (entry.getValue() > maxOccurrence) {
				maxOccurrence = entry.getValue();
				spaceSize = entry.getKey();
			} else if (entry.getValue() == maxOccurrence) {
				if (entry.getKey() < spaceSize) {
					maxOccurrence = entry.getValue();
					spaceSize = entry.getKey();
				}
			}
		}

		return spaceSize;
	}

	class TextEntry {
		private float positionStart;
		private float positionEnd;
		private String text;

		TextEntry(float positionStart, float positionEnd, String text) {
			this.positionStart = positionStart;
			this.positionEnd = positionEnd;
			this.text = text;
		}

		float getPositionStart() {
			return positionStart;
		}

		float getPositionEnd() {
			return positionEnd;
		}

		String getText() {
			return text;
		}
	}
}
