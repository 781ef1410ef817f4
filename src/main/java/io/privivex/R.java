package io.privivex;

public final class R {
    public static final class string {
        public static final int app_name = 2131296384;
        public static final int appeal_subject = 2131296385;
        public static final int appeal_text_body = 2131296386;
        public static final int bad_feedback_text_body = 2131296390;
        public static final int common_google_play_services_unknown_issue = 2131296322;
        public static final int customer_care = 2131296409;
        public static final int customer_care_error = 2131296410;
        public static final int customer_care_paygate = 2131296411;
        public static final int error_setup_mail_app = 2131296424;
        public static final int feedback_subject = 2131296429;
        public static final int free_two_months = 2131296634;
        public static final int mail_address_for_customer_care = 2131296462;
        public static final int no_one_around = 2131296473;
        public static final int no_one_around_text_body = 2131296474;
        public static final int paygate_text_body = 2131296482;
        public static final int trial_sendlog_subject = 2131296535;
        public static final int video_feedback_bad_idea = 2131296685;
        public static final int video_feedback_title = 2131296686;
        public static final int video_replay_experiment = 2131296688;
        public static final int want_hold_on = 2131296689;
    }
}
