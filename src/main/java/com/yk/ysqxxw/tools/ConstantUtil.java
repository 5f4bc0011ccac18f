/*
 * Static endpoint addresses and timing or size settings shared by the app. The fields are not
 * final, but each composite URL is concatenated once when the class initializes. Reassigning a
 * base address such as DAOZA_URL or SHOP_URL later therefore leaves the already built paths
 * unchanged.
 */
package com.yk.ysqxxw.tools;

/**
 * 存放常量字段
 */
public class ConstantUtil {
	/* 基础微服务 */
	public static String BASICS_URL = "http://basics-service.example";
	/* 社区微服务 */
	public static String CM_URL = "http://community-service.example";
	/* 钱包接口微服 */
	public static String SHOP_URL = "http://shop-service.example";
	/** 道闸通行一口通 */
	public static String DAOZA_URL = "http://device-service.example";
	/**
	 * Joined to the device-service base once, at class initialization.
	 */
	public static String DELET_CAR= DAOZA_URL+ "/api/ParkingServer/CarUserDelete";// 解绑车牌/安居卡
	/**支付宝微服务*/
	public static String ZHIFUBAO_URL = "http://property-service.example";
	/**
	 * Built on the DAOZA_URL base, not on ZHIFUBAO_URL.
	 */
	public static String ZHIFUBAOPOLL_URL = DAOZA_URL+"/api/ParkingServer/GetPayInfo";
	public static String YUEURL="http://pay-service.example/SoapForOTO/RetBalanceSum";

	public static String JIFEN="http://pay-service.example/SoapForRedPacket/GetRedPacket";
	/**
	 * The SHOP_URL-based paths here and below are fixed when the class loads.
	 */
	public static String OBTAINSYSTEMTIMEURL = SHOP_URL + "/WalletService/GetServiceTime";
	public static String PAYRESOUTURL = SHOP_URL + "/WalletService/UserPayService";
	public static int PAYRESULTTIME = 2;
	public static int REFRESHTTIME = 1;
	public static int CODEWITH = 200;
	//扫码入车牌判断时间
	public static int CODEREFRESHTIME = 60;
	//wifi连接的时间
	public static int WIFITIME = 10;
	//余额充值
	public static String CHONGZHIURL = SHOP_URL + "/ViewUserLogin/";

	//取车牌号码
	public static String CARINOROUT= DAOZA_URL+"/api/ParkingServer/EnterExitRecord";
	//缴费
	public static String CARMONEY= DAOZA_URL+"/api/ParkingServer/ArrearageToServer";
}
