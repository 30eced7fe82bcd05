// Stand-in for the Renren SDK's com.renn.rennsdk.param.ListUserFriendParam (the SDK is served by no
// registry): the friend list request (/v2/user/friend/list) with its paging; pages count from 1.
package com.renn.rennsdk.param;

public class ListUserFriendParam {

	private Long userId;
	private Integer pageSize = 100;
	private Integer pageNumber = 1;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}
}
