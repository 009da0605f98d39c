package com.pelvonia.asteria.util.text;

import com.pelvonia.asteria.util.StringUtil;

/**
 * 치환 표현식 변환기
 * <p>
 * 일반 문자열 치환시 사용
 * <p>
 * 속도가 빠른 Matcher 의 append 를 정규식 패턴에 맞게 변환
 * <p>
 * 세부 내용은 OROMatcher 참고
 *
 * <pre>
 * << 변환 규칙 >>
 * \        => \\   (리터럴 \)
 * $1 - $9  => $1 - $9 그대로 (그룹 참조)
 * 그 외 $  => \$   (리터럴 $)
 * </pre>
 * <p>
 */
public class OroReplacementConverter {

    private OroReplacementConverter() {
    }

    /**
     * 일반 문자열 치환을 위한 치환 표현식을 match replace 하기 위해 변환
     * <p>
     * $기호에 따라 replace 적용이 달라지게 되므로, 일반문자열로 사용시 이를 방지
     * @param replace 일반 문자열용 패턴 (Pattern replacement )
     * @return $ 문자의 의미에 따라 치환해야 하는 문자열
     */
    public static String toMatcherReplacement(String replace) {

        // Null and empty input is returned as is.
        if (StringUtil.isEmpty(replace))
            return replace;

        int len = replace.length();
        StringBuilder buf = new StringBuilder(len + 8);

        for (int i = 0; i < len; i++) {
            char c = replace.charAt(i);
            if (c == '\\') // \ 기호는 리터럴로 취급되도록 \\ 로 변환한다.
                buf.append("\\\\");
            else if (c == '$') {
                // A trailing $ has no next character. The 0 fails the digit test, so that $ is
                // escaped. Examples: "a$1b$" becomes "a$1b\$", and "$0" becomes "\$0".
                char next = (i + 1 < len) ? replace.charAt(i + 1) : 0;
                if ('1' <= next && next <= '9')
                    // $1 - $9 는 그룹 참조로 그대로 둔다.
                    buf.append('$');
                else
                    buf.append("\\$");
            } else
                buf.append(c);
        }

        return buf.toString();
    }
}
