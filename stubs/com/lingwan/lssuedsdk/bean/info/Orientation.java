/* Stand-in for the publisher SDK's screen orientation, which is not rebuilt here. */
package com.lingwan.lssuedsdk.bean.info;

public enum Orientation {
    PORTRAIT
}
