/*
 * Builds the full endpoint URLs for the service app's web API by appending each PHP script name to
 * one base address. The base comes from the system property "waker.host", or a built-in default
 * when that property is unset. It is read once, when the class first loads, and the static block
 * then sets every final field, so changing the property later has no effect on these values.
 */
package com.rallaren.utils;

public class ConstantVariable {
	/**
	 * Blank finals: each must be assigned exactly once in the static block below, or the class
	 * will not compile.
	 */
	public static final String Signup_url;
	public static final String OTP_verify_url;
	public static final String Resend_otp_url;
	public static final String Login_url;
	public static final String ForgetPassword_url;
	public static final String Account_isactive;
	public static final String UpdateLocation_url;
	public static final String UpdateStatus_url;
	public static final String NewBooking_url;
	public static final String AcceptBooking_url;
	public static final String RejectBooking_url;
	public static final String TodayBooking_url;
	public static final String GetProfile_url;
	public static final String UpdateProfile_url;
	public static final String ChangePassword_url;
	public static final String ServiceList_url;
	public static final String UpdateService_url;
	public static final String Upcoming_url;
	public static final String Completed_url;
	public static final String MyEarning_url;
	public static final String BookingDetails_url;
	public static final String CancelBooking_url;
	public static final String BookingEnd_url;
	public static final String AddonService_url;
	public static final String AddonServiceAdd_url;
	public static final String PayCash_url;
	
	static String HOST = System.getProperty("waker.host", "http://203.0.113.10/~serviceapp/app/waker_api/");

	static {
		// Reassigning HOST after class loading leaves these already-built strings unchanged.
		Signup_url = HOST + "signup.php";
		OTP_verify_url = HOST + "otp_verify.php";
		Resend_otp_url = HOST + "resend_otp.php";
		Login_url = HOST + "login.php";
		ForgetPassword_url = HOST + "forget_password.php";
		Account_isactive = HOST + "account_isactive.php";
		UpdateLocation_url = HOST + "update_location.php";
		UpdateStatus_url = HOST + "update_onoff_line_status.php";
		NewBooking_url = HOST + "get_new_booking.php";
		AcceptBooking_url = HOST + "accept_booking.php";
		RejectBooking_url = HOST + "reject_booking.php";
		TodayBooking_url = HOST + "today_booking.php";
		GetProfile_url = HOST + "get_profile.php";
		UpdateProfile_url = HOST + "update_profile.php";
		ChangePassword_url = HOST + "change_password.php";
		ServiceList_url = HOST + "get_service_list.php";
		UpdateService_url = HOST + "my_service.php";
		Upcoming_url = HOST + "booking_upcoming.php";
		Completed_url = HOST + "booking_completed.php";
		MyEarning_url = HOST + "my_earning.php";
		BookingDetails_url = HOST + "booking_details.php";
		CancelBooking_url = HOST + "booking_cancel.php";
		BookingEnd_url = HOST + "booking_end.php";
		AddonService_url = HOST + "addon_service_list.php";
		AddonServiceAdd_url = HOST + "addon_service_add.php";
        PayCash_url = HOST + "pay_cash.php"; 

	}
}
