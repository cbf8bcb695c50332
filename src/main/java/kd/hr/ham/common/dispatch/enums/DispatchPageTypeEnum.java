/*
 * Page (form) keys of the dispatch pages.
 */
package kd.hr.ham.common.dispatch.enums;

/**
 * 外派页面类型
 */
public enum DispatchPageTypeEnum {
    /** 调出页面 */
    DISPATCH_OUT("ham_dispatchout");

    private final String pageKey;

    DispatchPageTypeEnum(String pageKey) {
        this.pageKey = pageKey;
    }

    public String getPageKey() {
        return pageKey;
    }
}
