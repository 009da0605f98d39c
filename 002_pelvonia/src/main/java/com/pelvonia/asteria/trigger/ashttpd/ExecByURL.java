/*
 * Reuses FlowExecByURL unchanged in this package, adding only a serialVersionUID.
 */
package com.pelvonia.asteria.trigger.ashttpd;

import com.pelvonia.asteria.flowengine2.ashttpd.FlowExecByURL;

public class ExecByURL extends FlowExecByURL {
  private static final long serialVersionUID = -9082099124031910041L;
}
