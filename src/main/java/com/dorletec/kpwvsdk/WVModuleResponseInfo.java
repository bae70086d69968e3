/*
 * A read-only model of a module message nested two levels deep: getData().getData() reaches the
 * module fields. With only private fields and no setters or constructors, it can be filled only
 * reflectively, as a JSON mapper does. Any key missing from the message leaves its getter
 * returning null, so callers must check each level.
 */
package com.dorletec.kpwvsdk;

/**
 * WVModuleResponseInfo
 * androidBridge.postMessage 로 전달되는 모듈 메시지: { "data": { "data": { 모듈 결과 } } }
 */
public class WVModuleResponseInfo {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private ModuleData data;

        public ModuleData getData() {
            return data;
        }

        public static class ModuleData {
            private String status;
            private String userId;
            private String cardPar;
            private String physicalCardNo;
            private String mobileCardNo;
            /**
             * A boxed Boolean, so a message without paymentSuccess gives null rather than false.
             */
            private Boolean paymentSuccess;
            private ApiResponse paymentResponse;

            public String getStatus() {
                return status;
            }

            public String getUserId() {
                return userId;
            }

            public String getCardPar() {
                return cardPar;
            }

            public String getPhysicalCardNo() {
                return physicalCardNo;
            }

            public String getMobileCardNo() {
                return mobileCardNo;
            }

            public Boolean getPaymentSuccess() {
                return paymentSuccess;
            }

            public ApiResponse getPaymentResponse() {
                return paymentResponse;
            }

            /**
             * The code and description of the payment reply, each null when absent.
             */
            public static class ApiResponse {
                private String code;
                private String description;

                public String getCode() {
                    return code;
                }

                public String getDescription() {
                    return description;
                }
            }
        }
    }
}
