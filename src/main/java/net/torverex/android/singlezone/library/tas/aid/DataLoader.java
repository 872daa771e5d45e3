/*
 * Result and error codes that loaders pass to DataLoaderListener callbacks; success and cancel are
 * small values, errors start at 0x1000.
 */
package net.torverex.android.singlezone.library.tas.aid;

public interface DataLoader {
	/***
	 * 正常
	 */
	public static final int CODE_RESULT_SUCC = 0;
    
    /***
     * 用户取消
     */
    public static final int CODE_RESULT_CANCLE = 1;
    
    /*** 网络异常 */
    public static final int CODE_ERR_NETWORK = 0x1000;
    /** 数据方接口异常 */
    public static final int CODE_ERR_VSAPI = 0x1001;
}
