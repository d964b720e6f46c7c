package com.jalvetor.framework.conf;

/**
 * Config 설정
 *
 */
public class NWConf {

    // 핸들러 메시지
    public static class HandlerMsg {
        /**
         * Handler what-codes. The values in this class are all distinct, so a handler can switch
         * on them.
         */
        public static final int POPUP_ACT_RESULT = 500;		// 액팁티비 겸 팝업 결과값
        public static final int SYNC_START = 300;			// 동기화 시작 메시지
        public static final int SYNC_PROGRESS = 301;		// 동기화 진행률 메시지
        public static final int BULK_INSERT_START = 302;	// 대량데이터 저장 시작(xml)
        public static final int BULK_INSERT_END = 303;		// 대량데이터 저장 마침(xml)
        public static final int FILE_DOWNLOAD_START = 304;	// 파일다운로드 시작
        public static final int FILE_DOWNLOAD_END = 305;	// 파일다운로드 마침
        public static final int MAIN_MENU_ONOFF = 400;		// 메인 메뉴 온오프
        public static final int MAIN_MENU_CLICK = 401;		// 메인 메뉴 클릭
        public static final int MAIN_MENU_REFRESH = 402;		// 메인 메뉴 새로고침
        public static final int MAIN_VIEW_RESULT = 403;		// 메인화면 리턴값수신
        public static final int MAIN_MENU_HIDE = 404;		// 메인 메뉴 숨기기
        public static final int CHILD_VIEW_ONOFF = 450;		// 서브화면 온오프 결과 전됨
        public static final int CHILD_VIEW_SHOW = 451;		// 서브화면 보임
        public static final int CHILD_VIEW_RUSULT = 452;	// 서브화면 결과수신
        public static final int CHILD_VIEW_CLOSE = 453;		// 서브화면 닫힘
        public static final int DATETIME_SELECT_RESULT = 700;	// 날짜 선택 여부
        public static final int DATETIME_CANCEL_RESULT = 701;	// 날짜선택창 닫음 처리부분
        public static final int RIGHT_BTN_SHOW = 800;	// 오른쪽 bar button 보이기
        public static final int RIGHT_BTN_HIDE = 801;	// 오른쪽 bar button 숨기기

        public static final int ASYNC_UPLOADER_RESULT = 551;	//비동기 업로드
        public static final int ALERT_ACTING_CHECK = 552;	//액팅티비 겸 팝업 오픈시 result값 실행여부
        public static final int ALERT_DIALOG_RESULT = 553;	//다이알로그결과값 처리
        /**
         * This has the same value, 600, as the outer BARCODE_SCAN_CODE, so the two cannot be told
         * apart in a single dispatch.
         */
        public static final int SELECT_CAPTURE = 600;	//팝업 - 이미지 선택
        public static final int SAVE_SIGN_IMG = 601;	//팝업 - 사인 이미지 저장
        public static final int VIDEO_PLAYER = 602;	//팝업 - 비디오 플레이어
        public static final int FILE_UPLOAD_RESULT = 900; // 비동기 업로드 처리부분
        public static final int POPUP2_ACT_RESULT = 901;	// 두번째 팝업 결과값
        public static final int WIFI_CHECK = 909;	// 와이파이 확인

        /**
         * The private constructors keep these holder classes from being instantiated.
         */
        private HandlerMsg() {
        }
    }

    // JSON 응답변수 정의
    public static class JsonCode {
        /**
         * Key names looked up in JSON responses.
         */
        public static final String RETURN_CODE = "RETURN_CODE"; // 응답코드
        public static final String RETURN_MSG = "RETURN_MSG"; // 응답메시지

        private JsonCode() {
        }
    }

    // 응답코드 정의
    public static class ReturnCode {
        /**
         * These codes are Strings, so compare them with equals, not numerically.
         */
        public static final String SUCCESS = "200";				// 성공코드
        public static final String ERR = "500";				// 실패코드

        private ReturnCode() {
        }
    }

    // 인텐트값 정의
    public static class Intent {
        public static final String FILE_PATH = "FILE_PATH";				// 파일경로 인텐트값

        private Intent() {
        }
    }

    /**
     * Activity request codes: 0 to 2 are for getting and cropping images, and 600 is for barcode
     * scanning.
     */
    public static final int PICK_FROM_CAMERA = 0;           // 카메라 촬영으로 사진 가져오기
    public static final int PICK_FROM_ALBUM = 1;            // 앨범에서 사진 가져오기
    public static final int CROP_FROM_CAMERA = 2;           // 가져온 사진을 자르기 위한 변수
    public static final int BARCODE_SCAN_CODE = 600;           // 바코드 스캔 요청 코드

    //hash code
    public static class HashCode {
        /**
         * Each value equals its constant's name.
         */
        public static final String H_SAL_PANMAE = "H_SAL_PANMAE";         //판매출고
        public static final String H_SAL_SUGUM = "H_SAL_SUGUM";        //수금
        public static final String H_SAL_EMPTY = "H_SAL_EMPTY";        //공병회수
        public static final String H_RECEIPT = "H_RECEIPT";           //영수증
        public static final String H_DATA_CHECK_PAGE = "H_DATA_CHECK_PAGE";   //데이터 확인여부창
    }
}
