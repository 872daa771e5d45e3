package net.torverex.android.singlezone.library.tas.aid;

/**
 * 数据加载的监听
 */
public interface DataLoaderListener {
	/**
	 * 返回true可以终止数据加载过程
	 */
	public boolean onDataLoading(int count, DataLoader loader);
	
	/**
	 * 结果数据通过除了error外的其他数据传递
	 */
	public void onDataFinish(int resultCode, Object result);
	
	/**
	 * 出现异常时，通过error反映出来
	 */
	public void onDataError(int errorCode, Exception error);

}
