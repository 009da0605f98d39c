package com.pelvonia.asteria.flowlibrary2.component.amazon.emr;

import com.pelvonia.asteria.flowlibrary2.component.amazon.AmazonWebServiceComponent;

/**
 * EMR基底コンポーネント
 *
 */
public abstract class EMRComponent extends AmazonWebServiceComponent implements EMRConstants {

}
