package com.pelvonia.asteria.flowlibrary2.mapper.encode;

/**
 * <code>DECRYPT</code>
 * 함수 이름만 다르고 기능은 ENCRYPT와 동일하다.
 */
public class DECRYPT extends ENCRYPT {

    /**
     * Only the reported name differs; the inherited Mode property still decides whether this
     * encrypts or decrypts.
     */
    private static final String FUNCTION_NAME = "DECRYPT";

    /**
     * getFunctionName
     *
     * @return String
     */
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

}
