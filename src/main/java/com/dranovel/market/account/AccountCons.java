/*
 * Account server constants: the host, endpoint URLs, request parameter names and response status
 * codes. Every URL is concatenated from ACCOUNT_URL once, when the class loads. Changing
 * ACCOUNT_URL or the "account.server" property therefore redirects all endpoints together.
 */
package com.dranovel.market.account;

public class AccountCons {
	
	/*
	 * debug/dev server ip address
	 */
    private static final String DEBUG_SERVER_IP = System.getProperty("account.server", "https://203.0.113.15");

    private static final String RELEASE_SERVER_IP = "";

	/**
	 * We can utilize this flag to switch environment used between dev and release
	 */
    private static final String ACCOUNT_URL = DEBUG_SERVER_IP;

    public static final String AUTHTOKEN_TYPE = "DranovelMarket";
    public static final String ACCOUNT_TYPE = "DranovelMarket";

    /**
     * Ends with a slash, so endpoint paths are appended without a separator.
     */
    public static final String BASE_URL = ACCOUNT_URL + "/mobile-user/";

    /**
     * Same action path as FAST_GET_USER_INFO_URI, but under /mobile-user/ instead of
     * /marketing_user/.
     */
    public static final String AUTHENTICATOR_URI = ACCOUNT_URL + "/mobile-user/" + "useroperate!getSingleUser.action";

    /**
     * Account param
     */
	
	public static final String PARAM_TOKEN = "accessToken";
	public static final String PARAM_SOURCEID = "sourceId";
	public static final String PARAM_OPENID = "openId";
	public static final String PARAM_EXPIRESEIN = "expireseIn";
	
	public static final String PARAM_HEADPORTTRAIT = "headPortrait";
	
	public static final String PARAM_USERNAME = "userPhoneNumb";
	public static final String PARAM_PASSWORD = "userPassword";
	public static final String PARAM_VERIFY_CODE = "checkCode";

    /**
     * 忘记密码/由验证码
     */
    public static final String FORGET_PASSWORD_VERIFYCODE = BASE_URL + "producecode/sendCodeForResetPwd";

    /**
     * 忘记密码
     */
    public static final String FORGET_PASSWORD = ACCOUNT_URL + "/mobile-user/" + "useroperate/resetPwdForUser;jsessionid=";

    /**
     * 注册
     */
    public static final String REGISTER_URI = BASE_URL + "useroperate/regist;jsessionid=";

    /**
     * 登录
     */
    public static final String LOGIN_URI = BASE_URL + "useroperate/login";

    /**
     * 注销
     */
    public static final String LOGOUT_URI = BASE_URL + "useroperate!logout.action";

    public static final String FAST_GET_USER_INFO_URI = ACCOUNT_URL + "/marketing_user/" + "useroperate!getSingleUser.action";

    /**
     * 积分
     */
    public static final String INTEGRAL_URI = ACCOUNT_URL + "/marketing/" + "integral!addIntegral.action";

    /**
     * Name of the response field holding the result code; codes are compared as strings, so the
     * leading zeros matter.
     */
    public static final String HTTP_RESULT_CODE_IDENTIFICATION = "status";

    public static final String HTTP_RESULT_CODE_SUCCESSS = "001";

    public static final String HTTP_RESULT_CODE_FAIL = "000";

    public static final String HTTP_RESULT_CODE_USER_EXIST = "002";

    public static final String UPLOAD_HEADPORTRAIT_URI = BASE_URL + "useroperate/uploadHeadPortrait.action";//上传头像的地址

    public static final String UPLOAD_CRASH_FILE_URI = ACCOUNT_URL + "/marketing_user/" + "crashlog!uploadCrashDiary.action";//crash日志上传地址

    //获取验证码
    public static final String GET_VERIFYCODE = BASE_URL
            + "producecode/produceCode";

    //编辑用户信息
    public static final String EDIT_USER_DETAIL = BASE_URL + "profile/updateUserInfo";

}
