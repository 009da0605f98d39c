/*
 * Runs xsl:apply-imports. A template must currently be matched. A template is then looked up for
 * the current node and mode, with the third argument set to true, and run in its own
 * TemplateContext.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;

/**
 * 'xsl:apply-imports' instruction
 */
class InstructionApplyImports extends InstructionBase {

    /**
     * 주어진 elemApplyImports element로 ApplyImports 객체 생성
     *
     * @param elemApplyImports  XSLT 'apply-imports' Element
     */
    public InstructionApplyImports(ElementImpl elemApplyImports) {
        super(elemApplyImports);
    }

    // com.pelvonia.ipex.xslt.Instruction 인터페이스
    public void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException {
        Template template = context.getCurrentMatchedTemplate();

        // If no template is being matched, the instruction fails with code 85 and an empty detail
        // string.
        if (template == null) {
            throw new XSLTException((short) 85, getElement(), "");
        }

        // The lookup result replaces the current template. If it is null, nothing is written.
        template = context.getMatchedTemplate(context.getNode(), context.getMode(), true);
        if (template != null) {
            TemplateContext contextThis = new TemplateContext(template, context);
            try {
                template.process(contextThis, resultHandler);
            } finally {
                // Released in finally so the context is freed even when the template throws.
                contextThis.release();
            }
        }
    }
}
