/*
 * Database-backed LocalDataSrv whose overrides currently do nothing. The getters return null, and
 * the save methods discard their arguments without writing anything. Callers must therefore expect
 * null from getFriendList, getAppConfigData and getChatHisDataList, and must not rely on any save
 * persisting.
 */
package com.daltevo.ipchat.srv;

import com.daltevo.ipchat.dbmodel.generated.TtMessage;
import com.daltevo.ipchat.net.protocol.ipmsg.vo.IpMsgData;
import com.daltevo.ipchat.net.vo.PcNode;
import com.daltevo.ipchat.vo.AppConfigData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

public class LocalDataDbSrv extends LocalDataSrv {

	@Override
	public PcNode[] getFriendList(Class<? extends PcNode> clsPcNode) throws InstantiationException, IllegalAccessException, UnsupportedEncodingException, FileNotFoundException, IOException {
		return null;
	}

	@Override
	protected void saveFriendListWithoutReload(List<PcNode> friendList) {
	}

	@Override
	public AppConfigData getAppConfigData() {
		return null;
	}

	@Override
	public void saveAppConfigData(AppConfigData conf) {
	}

	@Override
	public List<TtMessage> getChatHisDataList(LocalDateTime from,
			LocalDateTime to, int iPageIndex, int pageSize,
			String strSearchNickName, String strSearchMsgContent) throws UnsupportedEncodingException, FileNotFoundException, IOException {
		return null;
	}

	@Override
	public void saveChatHisDataList(List<IpMsgData> chatHisList,
			Map<String, TtMessage> msgUuidToTtMap) {
	}

}
