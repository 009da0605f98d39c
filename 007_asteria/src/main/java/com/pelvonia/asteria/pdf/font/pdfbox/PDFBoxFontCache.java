package com.pelvonia.asteria.pdf.font.pdfbox;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * PDFBox 글꼴에 대한 참조를 캐싱하는 클래스입니다. 최대 크기를 넘으면 가장 오래 사용되지 않은 항목을 닫고 제거합니다.<br/>
 * <br/>
 * 내부적으로 {@link FontCacheInfo}을 키로 사용하여 {@link TrueTypeFontWrapper}을 값으로 사용하는 Entry 맵을 사용합니다.
 */
public class PDFBoxFontCache {

    private int _maxSize;

    private Map<FontCacheInfo, TrueTypeFontWrapper> _entries;

    /**
     * 새로운 Entry Map을 생성합니다.
     *
     * @param maxSize 최대 항목 수
     */
    public PDFBoxFontCache(int maxSize) {
        _maxSize = maxSize;
        // With access order true, each get or put moves the entry to the end, so the eldest entry
        // is always the least recently used one.
        _entries = new LinkedHashMap<FontCacheInfo, TrueTypeFontWrapper>(maxSize + 1, 0.75f, true) {
          private static final long serialVersionUID = 1159941077743228631L;
          protected boolean removeEldestEntry(Map.Entry<FontCacheInfo, TrueTypeFontWrapper> entry) {
    				return doRemoveEldestEntry(entry);
          }
        };
    }

    /**
     * 캐싱된 항목을 가져옵니다.
     *
     * @param faceName 글꼴 이름
     * @param bold     굵게 설정하려면 true를 입력하세요
     * @param italic   기울임꼴로 설정하려면 true를 입력하세요
     * @return 매치하는 글꼴이 항목에 없으면 {@code null}. 그렇지 않으면 해당 글꼴
     */
    protected TrueTypeFontWrapper getFont(String faceName, boolean bold, boolean italic) {
        // A hit counts as use and moves the entry out of line for the next eviction.
        return _entries.get(new FontCacheInfo(faceName, bold, italic));
    }

    /**
     * 캐시에 글꼴을 추가합니다.
     *
     * @param faceName 글꼴 이름
     * @param bold     {@code #faceName}가 굵은 스타일인 경우 true를 지정합니다.
     * @param italic   {@code #faceName}가 기울이기 스타일인 경우 true를 지정합니다.
     * @param fontInfo 글꼴 래퍼
     */
    protected void addFont(String faceName, boolean bold, boolean italic, TrueTypeFontWrapper fontInfo) {
        // Only a new key can trigger eviction; putting an existing key replaces the value without
        // removing anything.
        _entries.put(new FontCacheInfo(faceName, bold, italic), fontInfo);
    }


    /**
     * 캐시를 지우고 저장된 모든 글꼴을 닫습니다.
     */
    protected void clear() {
        for (TrueTypeFontWrapper fontInfo : _entries.values()) {
            // Closes every font directly; eviction is not involved when clearing.
            fontInfo.close();
        }
        _entries.clear();
    }

    /**
     * 최대 캐시 크기를 설정합니다.
     *
     * @param maxSize 새 최대 크기
     */
    protected void setMaxSize(int maxSize) {
        // Takes effect on the next new insertion, which removes at most one entry, so lowering the
        // limit shrinks the cache by one entry per new font.
        _maxSize = maxSize;
    }

    /**
     * 최대 캐시 크기초과 시 기존 입력 항목를 제거합니다.
     *
     * @param entry 캐시된 항목
     * @return 캐시된 항목을 제거해야 하는 경우 true
     */
    private boolean doRemoveEldestEntry(Map.Entry<FontCacheInfo, TrueTypeFontWrapper> entry) {
        // Called after the new entry is inserted, so the size already includes it: with maxSize 2,
        // the third distinct font evicts and closes the least recently used one.
        boolean doRemove = _entries.size() > _maxSize;
        if (doRemove) {
            entry.getValue().close();
        }
        return doRemove;
    }

    /**
     * 글꼴 캐시 항목에 대한 조회 키 클래스입니다. faceName 외에도 굵게/기울임 여부로 항목을 구분합니다.
     */
    private static class FontCacheInfo {
        String faceName;
        boolean bold;
        boolean italic;

        public FontCacheInfo(String faceName, boolean bold, boolean italic) {
            this.faceName = faceName;
            this.bold = bold;
            this.italic = italic;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FontCacheInfo that = (FontCacheInfo) o;

            if (bold != that.bold) return false;
            if (italic != that.italic) return false;
            if (faceName != null ? !faceName.equals(that.faceName) : that.faceName != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Example: a face name hashing to h with bold only gives (h*29+1)*29+0 = 841h+29. A
            // null name counts as 0, matching equals, which treats two null names as equal.
            int result = faceName != null ? faceName.hashCode() : 0;
            result = 29 * result + (bold ? 1 : 0);
            result = 29 * result + (italic ? 1 : 0);
            return result;
        }
    }
}
