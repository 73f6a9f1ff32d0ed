/*
 * Wraps the wallet server endpoints behind a lazily created single instance. Each request method
 * hands its parameter map, context and application to HttpService along with an endpoint path,
 * then either returns the raw reply or passes it to a parse method. The parse methods share one
 * pattern: a null or blank reply maps to -2 (-9 for the app version). Otherwise the trimmed text
 * goes to WalletDHO, whose flag is returned, and any exception also becomes -2. On flag 0 with a
 * non-null map, balance and transfer-log replies are cached through DBHelper, which initAccounts
 * and initAddressbook read back into WalletAccounts and AddressBook.
 */
package com.drarolia.burn.service;

import android.app.Application;
import android.content.Context;

import com.drarolia.burn.dho.WalletDHO;
import com.drarolia.burn.entity.AddressBook;
import com.drarolia.burn.entity.WalletAccounts;
import com.drarolia.burn.tool.DBHelper;
import com.drarolia.burn.tool.ReflactHelper;
import com.drarolia.burn.tool.TagAliasOperatorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class WalletService {
	private static WalletService service;
	public static String errorMessage;
	private WalletService(){}
    /**
     * Creates the instance on the first call and hands back that same object on every later call.
     */
    public static  WalletService getInstance(){

    	if (service==null){
    		service=new WalletService();
    	}
    	return service;
    }
    /** 获取币种 余额
     */
    public Integer doGetTokenbalance(Map<String,Object> data,final Context activity, final Application application){
    	// The same map goes to the parser, so on a successful parse its "address" entry decides
    	// which account row gets the cached balance.
    	String json= HttpService.getPostJson(data, activity, application, "api/wallet/balance");
    	return parseBanlanceJson(json,data,activity);
    }
    public String  doGetEthPrice(Map<String,Object> data,final Context activity, final Application application){
    	// Unlike the other calls this passes a full URL instead of a relative endpoint path.
    	return HttpService.getGetJson(data, activity, application, "http://api-cn.etherscan.com/api");
    }
    
    /** 创建 钱包
     */
    public String doCreateWallet(Map<String,Object> data,final Context activity, final Application application){
    	return  HttpService.getPostJson(data, activity, application, "api/wallet/create");
    }
    /** 导入 钱包（助记词或私钥）
     */
    public String doImportWallet(Map<String,Object> data,final Context activity, final Application application){
    	return  HttpService.getPostJson(data, activity, application, "api/wallet/import");
    }
    public String doWalletExchange(Map<String,Object> data,final Context activity, final Application application){
    	return HttpService.getPostJson(data, activity, application, "/api/wallet/user/walletexchangeapply");
    }
    public String  doUpdateWallet(Map<String,Object> data,final Context activity, final Application application){
    	return HttpService.getPostJson(data, activity, application, "api/wallet/updatepwd");
    }
    /**
     * 获取私钥
     */
    public String  doWalletPrivatekey(Map<String,Object> data,final Context activity, final Application application){
    	return HttpService.getPostJson(data, activity, application, "api/wallet/exportprivatekey");
    }
    /** 导出   keystore
     */
    public String  doWalletExportkeystore(Map<String,Object> data,final Context activity, final Application application){
    	return HttpService.getPostJson(data, activity, application, "api/wallet/exportkeystore");
    }
    public int doWalletLog(Map<String,Object> data,final Context activity, final Application application){
    	String json=HttpService.getPostJson(data, activity, application, "api/wallet/token/transfers");
        // Passing the request map lets a successful parse cache the reply under the map's
        // "address" and "token" entries.
        return parseUserPointJson(json,data,activity);
    }
    public int doWalletAddressTransfers(Map<String,Object> data,final Context activity, final Application application){
    	String json=HttpService.getPostJson(data, activity, application, "api/wallet/adderss/transfers");
    	// A null map and context mean this reply is only parsed and never written to the local
    	// transfer log.
    	return parseUserPointJson(json,null,null);
    }
    /**
     * 查询交易详情
     */
    public int doWalletTransactionInfo(Map<String,Object> data, Context activity, final Application application){
    	String json=HttpService.getPostJson(data, activity, application, "api/wallet/transactioninfo");
    	return parseTransactionInfoJson(json);
    }
	/**
	 * 解析用户 交易记录
	 */
	public int parseUserPointJson(String response,Map<String, Object> data,Context context){
		// Blank replies are reported as -2 without reaching WalletDHO.
		if(response==null||"".equals(response.trim())) return -2;
		try {
			int flag = WalletDHO.parseUserPointJson(response.trim());
			// Only flag 0 triggers caching. The save runs inside the try, so a missing "address"
			// or "token" entry throws and turns the result into -2 even after a good parse.
			if(flag == 0&&data!=null){
				saveTransferLogJson(response,data,context);
			}
			return flag;
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}
	}
    
    private void saveTransferLogJson(String response, Map<String, Object> data,
			Context activity) {
		// Both keys must be present in the request map; toString on an absent entry throws a
		// NullPointerException, which the caller's catch converts to -2.
		String address = data.get("address").toString();
		String token = data.get("token").toString();
		DBHelper sql=new DBHelper(activity);
		// The reply is stored as received, not trimmed, keyed by address and token.
		sql.saveTransferLogSql(address, token, response,null);
	}

    /**
     * 发送 交易
     */
    public String  doWalletTransaction(Map<String,Object> data,final Context activity, final Application application){
    	return HttpService.getPostJson(data, activity, application, "api/wallet/transaction");
    }
    /**
	 * 解析 交易详情
	 */
	public int parseTransactionInfoJson(String response){
		if(response==null||"".equals(response.trim())) return -2;
		try {
			return WalletDHO.parseTransactionInfoJson(response.trim());
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}
	}
	/**
	 * 解析钱包余额
	 */
	public int parseBanlanceJson(String response,Map<String, Object> data,Context context){
		if(response==null||"".equals(response.trim())) return -2;
		try {
			int flag = WalletDHO.parseUserBanlanceJson(response.trim());
			// As with the transfer log, the cache write happens only on flag 0, and a failure
			// inside it changes the returned flag to -2.
			if(flag == 0&&data!=null){
				saveBanlanceJson(response,data,context);
			}
			return flag;
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}
	}
	private void saveBanlanceJson(String response, Map<String, Object> data,
			Context activity) {
		
		String address = data.get("address").toString();
		DBHelper sql=new DBHelper(activity);
		ArrayList<String> list=new ArrayList<String>();
		// 转义单引号，避免拼接 SQL 出错
		String safeAddress = address.replace("'", "''");
		String safeResponse = response.replace("'", "''");
		// The existence check receives the raw address, while the statements use the escaped copy.
		// An existing row only gets its balancejson replaced; a new row is inserted with empty
		// name, mnemonic and password note.
		if(sql.selectAccountByaddress(address)){
			list.add("update "+DBHelper.TABLE_WALLETACCOUNTS+" set balancejson='"+safeResponse+"' where address='"+safeAddress+"'");
		}else{
			list.add("insert into "+DBHelper.TABLE_WALLETACCOUNTS+"(address,walletname,mnemonic,pwdnote,balancejson) values('"+
		                   safeAddress+"','','','','"+safeResponse+"')");
		}
		// The single statement is run through the list-based transaction helper.
		sql.executeTransactionSQLBoolean(list);
	}
	/**
	 * 获取系统新闻
	 */
    public int  doGetNews(Map<String,Object> data,final Context activity, final Application application){
    	String json=HttpService.getGetJson(data, activity, application, "/api/wallet/getNews");
    	return parseSysNewsJson(json,activity);
    }
    /**
	 * 解析系统 新闻
	 */
	public int parseSysNewsJson(String response,Context activity){
		if(response==null||"".equals(response.trim())) return -2;
		try {
			// The context is passed through to WalletDHO along with the trimmed reply.
			return WalletDHO.parseNewsJson(response.trim(),activity);
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}
	}
	/**
     * 获取metro记录
     */
    public  String requestMetroHistoryRecords(Map<String,Object> data,final Context activity, final Application application){
    	return HttpService.getGetJson(data, activity, application, "api/wallet/user/coinlog/more");
    }
     /**
     * 获取GasFee系数 值
     */
    public String doGetGasFee(Map<String,Object> data,final Context activity, final Application application){
    	 return HttpService.getGetJson(data, activity, application, "api/wallet/getgasfee");
    }
    /**
	 * 从数据库加载钱包账户，并按地址设置推送标签
	 */
	public boolean initAccounts(Context activity,String address) {
		DBHelper sql=new DBHelper(activity);
		// Quotes in the address are doubled before it goes into the SQL literal; a null address
		// throws here before any query runs.
		ArrayList<HashMap<String, String>> list = sql.querySQL("select * from "+DBHelper.TABLE_WALLETACCOUNTS+" where address='"+address.replace("'", "''")+"'", null);
		if(list!=null&&list.size()>0){
			Set<String> set=new LinkedHashSet<>();
			for (int i = 0; i < list.size(); i++) {
				Map<String, String> item=list.get(i);
				WalletAccounts account=new WalletAccounts();
				// Fills the empty object by reflection: each field name the helper reports is
				// looked up as a column key, and absent or null columns leave the field at its
				// default.
				ReflactHelper<WalletAccounts> tool=new ReflactHelper<WalletAccounts>(account);
				String[] keys=tool.getFields();
				for(int j=0;j<keys.length;j++){
					if(item.get(keys[j])!=null){
						tool.setFieldValue(keys[j], item.get(keys[j]));
					}
				}
				WalletAccounts.setAccounts(account);
				// Drops the first two characters of the address for the push tag, e.g. 0x12ab
				// becomes 12ab, and throws if the address is shorter than two characters. The
				// LinkedHashSet removes duplicate tags while keeping row order.
				set.add(account.getAddress().substring(2,account.getAddress().length()));
			}
			// One set-tags action, not an alias action, is sent after the loop with every
			// collected tag, so tags are sent only when at least one row matched.
			TagAliasOperatorHelper.TagAliasBean tagAliasBean= new TagAliasOperatorHelper.TagAliasBean();
            tagAliasBean.action = TagAliasOperatorHelper.ACTION_SET;
            tagAliasBean.tags = set;
            tagAliasBean.isAliasAction = false;
            TagAliasOperatorHelper.getInstance().handleAction(activity,TagAliasOperatorHelper.sequence,tagAliasBean);
			return true;
		}
		// No matching row means nothing is loaded and no tag action is sent.
		return false;
	}
 
	/**
     * 从数据库加载地址簿
     */
	public boolean initAddressbook(Context activity) {
		DBHelper sql=new DBHelper(activity);
		// Reads the whole address book table with no filter.
		ArrayList<HashMap<String, String>> list = sql.querySQL("select * from "+DBHelper.TABLE_ADDRESSBOOK, null);
		if(list!=null&&list.size()>0){
			ArrayList<AddressBook> books=new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				Map<String, String> item=list.get(i);
				AddressBook book=new AddressBook();
				ReflactHelper<AddressBook> tool=new ReflactHelper<AddressBook>(book);
				String[] keys=tool.getFields();
				for(int j=0;j<keys.length;j++){
					if(item.get(keys[j])!=null){
						tool.setFieldValue(keys[j], item.get(keys[j]));
					}
				}
				books.add(book);
			}
			// The built list is handed to AddressBook only when rows exist; an empty table returns
			// false without calling it.
			AddressBook.setAddressbookList(books);
			return true;
		}
		return false;
	}
	/**获取系统配置信息
	 */
	public int dogetSysParam(Map<String, Object> data, Context activity,final Application application) {
		String response=HttpService.getGetJson(data, activity, application, "api/wallet/sysparams");
		return parseSysParamJson(response);
	}
	/**解析系统配置参数
	 */
	public int parseSysParamJson(String response) {
		if(response==null||"".equals(response.trim())) return -2;
		try {
			return WalletDHO.parseSysParamJson(response.trim());
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}
	}

	/**获取app当前版本
	 */
	public Integer dogetAppVersion(Map<String, Object> data, Context activity,final Application application) {
		String response=HttpService.getGetJson(data, activity, application, "app/android");
		return parseAppVersionJson(response);
	}
	/**返回app最新版本
	 */
	public Integer parseAppVersionJson(String response) {
		// This parser reports a blank reply or a parse exception as -9 rather than the -2 used by
		// the other parsers.
		if(response==null||"".equals(response.trim())) return -9;
		try {
			return WalletDHO.parseAppVersion(response.trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -9;
	}

 
	
}
