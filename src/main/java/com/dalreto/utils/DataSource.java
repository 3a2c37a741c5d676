/*
 * Holds the server addresses used by the app as string constants, all on a single host. Most are
 * complete request URLs that select an action through a query parameter. Several end in an open
 * parameter ("...=") and are only complete once a value is appended. MAINFIVEPIC is a directory
 * prefix and DOWNURLHEAD is the bare host root. Setting uses UPDATERS for the version check and
 * SHAREDESKTOP as the shared image.
 */
package com.dalreto.utils;

public class DataSource {

    public static final String LOGINTOKEN = "http://www.app-server.example/index.php?g=App&m=App&a=UserLogin";

    /**
     * Ends with an open loginid parameter, so the value has to be appended to form the request.
     */
    public static final String REGISTER = "http://www.app-server.example/index.php?g=App&m=App&a=RegisterUser&loginid=";

    public static final String COMPARECODE = "http://www.app-server.example/index.php?g=App&m=App&a=CheckVerifyCode&verifycode=";

    public static final String UPPASSWD="http://www.app-server.example/index.php?g=App&m=App&a=Updatepwd&loginid=";

    public static final String SENDCALLCODE="http://www.app-server.example/index.php?g=App&m=App&a=SendVerifyCode";

    public static final String MESSAGENUMBLA="http://www.app-server.example/index.php?g=App&m=App&a=GetIndexInfo&listorder=";

    public static final String MESSAGETO="http://www.app-server.example/index.php?g=App&m=App&a=push_message&listorder=";

    public static final String CHANGEHEADPIC = "http://www.app-server.example/index.php?g=App&m=App&a=UpdateAvatar";

    public static final String TEXTCHANGEHEADPIC = "http://www.app-server.example/index.php?g=App&m=App&a=testUpdateAvatar";

    /**
     * The response body is parsed by Setting.parseUpJson, which needs the keys "versions" and
     * "url".
     */
    public static final String UPDATERS="http://www.app-server.example/index.php?g=App&m=App&a=GetVersion&device=android";

    /**
     * A direct image address, given to the share sheet as the network picture.
     */
    public static final String SHAREDESKTOP="http://www.app-server.example/Public/Images/desktop.png";

    public static final String REPORT="http://www.app-server.example/index.php?g=App&m=App&a=InsertGuestbook";

    public static final String MESSAGELIST = "http://www.app-server.example/index.php?g=App&m=App&a=GetMessage&msgtype=";

    public static final String ACCOUNTLIST = "http://www.app-server.example/index.php?g=App&m=App&a=GetPayOrderList";

    public static final String DELETEMESSAGEURI = "http://www.app-server.example/index.php?g=App&m=App&a=DelMessage&id=";

    public static final String MSGDETAILS = "http://www.app-server.example/index.php?g=App&m=App&a=GetMessageInfo&id=";

    public static final String QRFORBAR = "http://www.app-server.example/index.php?g=App&m=App&a=GetPayCode";

    public static final String COMPARECALL = "http://www.app-server.example/index.php?g=App&m=App&a=CheckMobile&loginid=";

    public static final String COMPAREIDCARD = "http://www.app-server.example/index.php?g=App&m=App&a=CheckCardID&cardID=";

    public static final String FAMILY = "http://www.app-server.example/index.php?g=App&m=App&a=FamiliarityMobile";

    public static final String PERSONINFO = "http://www.app-server.example/index.php?g=App&m=App&a=GetUserInfo";

    public static final String GETBINDCALLLIST = "http://www.app-server.example/index.php?g=App&m=App&a=GetFMobileList";

    public static final String DELETEBINDCALL = "http://www.app-server.example/index.php?g=App&m=App&a=DelFamiliarityMobile";

    public static final String CHANGEUSERINFO =  "http://www.app-server.example/index.php?g=App&m=App&a=UpdateUserInfo";

    public static final String PAYINGDEAILS = "http://www.app-server.example/index.php?g=App&m=App&a=GetPayOrderInfo";

    public static final String QRORBARSCAN="http://www.app-server.example/index.php?g=App&m=App&a=ScanPayCode";

    public static final String USE="http://www.app-server.example/index.php?g=App&m=App&a=Explain";

    public static final String MYACCOUNT = "http://www.app-server.example/index.php?g=App&m=App&a=GetPayType";

    public static final String NEARBYURL = "http://www.app-server.example/index.php?g=App&m=App&a=GetNearbyStore";

    public static final String OPINION = "http://www.app-server.example/index.php?g=App&m=App&a=InsertFeedback";

    public static final String GETSTORELIST = "http://www.app-server.example/index.php?g=App&m=App&a=GetStorelist";


    /**
     * Ends with a slash, so a file name can be appended directly.
     */
    public static final String MAINFIVEPIC = "http://www.app-server.example/app_slide/";



    /**
     * Has no trailing slash, so any path appended to it must start with one.
     */
    public static final String DOWNURLHEAD = "http://www.app-server.example";

}
