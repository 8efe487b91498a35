/*
 * Wraps the views of the fragment_setting_menu layout so callers get typed, non-null references
 * instead of repeated findViewById calls. inflate builds the view tree, optionally attaches it to
 * a parent, and hands the root to bind. bind looks up every required child by id, one after
 * another, and either returns a fully populated instance through the private constructor or throws
 * on the first id it cannot find. Every reference is final and assigned once, so an instance does
 * not change after bind returns, and getRoot gives back the root ConstraintLayout.
 */
package cn.com.telnevia.firehawk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.com.telnevia.firehawk.R;
import cn.com.telnevia.firehawk.activity.widget.wheel.WheelView;

/**
 * Instances come only from bind, the single place that resolves views, so every public field is
 * non-null once an object exists; nothing here re-resolves views if the tree changes afterwards.
 */
public final class FragmentSettingMenuBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot; typed as ConstraintLayout because bind casts the root it
   * receives to that class.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Resolved from R.id.bt_c and R.id.bt_f. The declared type matters: the generic lookup in bind
   * is cast to the field's type on assignment, so a view of another class at this id fails with
   * ClassCastException rather than the missing-view error.
   */
  @NonNull
  public final AppCompatButton btC;

  @NonNull
  public final AppCompatButton btF;

  /**
   * bt_screen_auto, bt_screen_dark and bt_screen_light are looked up in that order, so if two of
   * them are missing only the first is reported.
   */
  @NonNull
  public final AppCompatButton btScreenAuto;

  @NonNull
  public final AppCompatButton btScreenDark;

  @NonNull
  public final AppCompatButton btScreenLight;

  /**
   * btWvCancel and btWvOk are AppCompatButton, while the four btWvPre and btWvRingtone buttons
   * after them are declared as plain Button; each declared type is what bind's lookup result is
   * cast to.
   */
  @NonNull
  public final AppCompatButton btWvCancel;

  @NonNull
  public final AppCompatButton btWvOk;

  @NonNull
  public final Button btWvPreCancel;

  @NonNull
  public final Button btWvPreOk;

  @NonNull
  public final Button btWvRingtoneCancel;

  @NonNull
  public final Button btWvRingtoneOk;

  /**
   * The type of these ConstraintLayout fields is independent of the root's type; the root is cast
   * separately at the end of bind.
   */
  @NonNull
  public final ConstraintLayout clAbout;

  @NonNull
  public final ConstraintLayout clAmbient;

  @NonNull
  public final ConstraintLayout clContactsUs;

  @NonNull
  public final ConstraintLayout clDisconnect;

  @NonNull
  public final ConstraintLayout clFaqs;

  @NonNull
  public final ConstraintLayout clProbeTimer;

  @NonNull
  public final ConstraintLayout clProductRegistration;

  /**
   * Every ImageButton id below must exist under the root; bind has no optional views, so a layout
   * variant without one of them cannot be bound at all.
   */
  @NonNull
  public final ImageButton ibtAmbientTemperature;

  @NonNull
  public final ImageButton ibtAttentions;

  @NonNull
  public final ImageButton ibtBack;

  @NonNull
  public final ImageButton ibtBoosterAlarm;

  @NonNull
  public final ImageButton ibtContacts;

  @NonNull
  public final ImageButton ibtDisconnectNotice;

  @NonNull
  public final ImageButton ibtFaqs;

  @NonNull
  public final ImageButton ibtInternalTemperature;

  @NonNull
  public final ImageButton ibtProductRegistration;

  /**
   * These AppCompatImageView references are only located here; no image, state or listener is set
   * on them in this class.
   */
  @NonNull
  public final AppCompatImageView ivAbout;

  @NonNull
  public final AppCompatImageView ivAlarm;

  @NonNull
  public final AppCompatImageView ivAmbientTemperature;

  @NonNull
  public final AppCompatImageView ivAttentions;

  @NonNull
  public final AppCompatImageView ivBoosterAlarm;

  @NonNull
  public final AppCompatImageView ivContactUs;

  @NonNull
  public final AppCompatImageView ivDisconnectionNotice;

  @NonNull
  public final AppCompatImageView ivFaqs;

  @NonNull
  public final AppCompatImageView ivInternalTemperature;

  @NonNull
  public final AppCompatImageView ivLanguage;

  @NonNull
  public final AppCompatImageView ivProductRegistration;

  @NonNull
  public final AppCompatImageView ivScreenDisplay;

  @NonNull
  public final AppCompatImageView ivTempPreAlert;

  @NonNull
  public final AppCompatImageView ivTempUnit;

  /**
   * LinearLayoutCompat is the androidx appcompat class, not the framework LinearLayout; a layout
   * using the framework class at one of these ids would fail the cast in bind.
   */
  @NonNull
  public final LinearLayoutCompat llAbout;

  @NonNull
  public final LinearLayoutCompat llAmbientAlarmRight;

  @NonNull
  public final LinearLayoutCompat llDisconnectAlarmRight;

  @NonNull
  public final LinearLayoutCompat llLanguage;

  @NonNull
  public final LinearLayoutCompat llProbeTimerRight;

  @NonNull
  public final LinearLayoutCompat llTempPre;

  /**
   * RelativeLayout here is the framework class from android.widget, unlike the appcompat types
   * used for the linear layouts.
   */
  @NonNull
  public final RelativeLayout rlLanguageChose;

  @NonNull
  public final RelativeLayout rlTop;

  @NonNull
  public final RelativeLayout rlWvPre;

  @NonNull
  public final RelativeLayout rlWvRingtone;

  /**
   * AppCompatTextView fields; bind only finds them and sets no text.
   */
  @NonNull
  public final AppCompatTextView tvAmbientAlarm;

  @NonNull
  public final AppCompatTextView tvDisconnectAlarm;

  @NonNull
  public final AppCompatTextView tvLanguage;

  @NonNull
  public final AppCompatTextView tvProbeAlarm;

  @NonNull
  public final AppCompatTextView tvTempPre;

  @NonNull
  public final AppCompatTextView tvVersion;

  /**
   * WheelView is the app's own widget class from the activity.widget.wheel package; three
   * instances are held, resolved from wv_language, wv_pre_alarm and wv_ringtone.
   */
  @NonNull
  public final WheelView wvLanguage;

  @NonNull
  public final WheelView wvPreAlarm;

  @NonNull
  public final WheelView wvRingtone;

  /**
   * Parameters are positional and many share a type, so swapping two of the same type, say two
   * AppCompatImageView, still compiles yet wires a field to the wrong view; the order here must
   * match the call at the end of bind exactly.
   */
  private FragmentSettingMenuBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btC, @NonNull AppCompatButton btF,
      @NonNull AppCompatButton btScreenAuto, @NonNull AppCompatButton btScreenDark,
      @NonNull AppCompatButton btScreenLight, @NonNull AppCompatButton btWvCancel,
      @NonNull AppCompatButton btWvOk, @NonNull Button btWvPreCancel, @NonNull Button btWvPreOk,
      @NonNull Button btWvRingtoneCancel, @NonNull Button btWvRingtoneOk,
      @NonNull ConstraintLayout clAbout, @NonNull ConstraintLayout clAmbient,
      @NonNull ConstraintLayout clContactsUs, @NonNull ConstraintLayout clDisconnect,
      @NonNull ConstraintLayout clFaqs, @NonNull ConstraintLayout clProbeTimer,
      @NonNull ConstraintLayout clProductRegistration,
      @NonNull ImageButton ibtAmbientTemperature, @NonNull ImageButton ibtAttentions,
      @NonNull ImageButton ibtBack, @NonNull ImageButton ibtBoosterAlarm,
      @NonNull ImageButton ibtContacts, @NonNull ImageButton ibtDisconnectNotice,
      @NonNull ImageButton ibtFaqs, @NonNull ImageButton ibtInternalTemperature,
      @NonNull ImageButton ibtProductRegistration, @NonNull AppCompatImageView ivAbout,
      @NonNull AppCompatImageView ivAlarm, @NonNull AppCompatImageView ivAmbientTemperature,
      @NonNull AppCompatImageView ivAttentions, @NonNull AppCompatImageView ivBoosterAlarm,
      @NonNull AppCompatImageView ivContactUs, @NonNull AppCompatImageView ivDisconnectionNotice,
      @NonNull AppCompatImageView ivFaqs, @NonNull AppCompatImageView ivInternalTemperature,
      @NonNull AppCompatImageView ivLanguage, @NonNull AppCompatImageView ivProductRegistration,
      @NonNull AppCompatImageView ivScreenDisplay, @NonNull AppCompatImageView ivTempPreAlert,
      @NonNull AppCompatImageView ivTempUnit, @NonNull LinearLayoutCompat llAbout,
      @NonNull LinearLayoutCompat llAmbientAlarmRight,
      @NonNull LinearLayoutCompat llDisconnectAlarmRight,
      @NonNull LinearLayoutCompat llLanguage, @NonNull LinearLayoutCompat llProbeTimerRight,
      @NonNull LinearLayoutCompat llTempPre, @NonNull RelativeLayout rlLanguageChose,
      @NonNull RelativeLayout rlTop, @NonNull RelativeLayout rlWvPre,
      @NonNull RelativeLayout rlWvRingtone, @NonNull AppCompatTextView tvAmbientAlarm,
      @NonNull AppCompatTextView tvDisconnectAlarm, @NonNull AppCompatTextView tvLanguage,
      @NonNull AppCompatTextView tvProbeAlarm, @NonNull AppCompatTextView tvTempPre,
      @NonNull AppCompatTextView tvVersion, @NonNull WheelView wvLanguage,
      @NonNull WheelView wvPreAlarm, @NonNull WheelView wvRingtone) {
    // Plain assignments with no checks; @NonNull is an annotation for tools only, and the absence
    // of nulls comes from bind breaking out before it ever calls this constructor with a null.
    this.rootView = rootView;
    this.btC = btC;
    this.btF = btF;
    this.btScreenAuto = btScreenAuto;
    this.btScreenDark = btScreenDark;
    this.btScreenLight = btScreenLight;
    this.btWvCancel = btWvCancel;
    this.btWvOk = btWvOk;
    this.btWvPreCancel = btWvPreCancel;
    this.btWvPreOk = btWvPreOk;
    this.btWvRingtoneCancel = btWvRingtoneCancel;
    this.btWvRingtoneOk = btWvRingtoneOk;
    this.clAbout = clAbout;
    this.clAmbient = clAmbient;
    this.clContactsUs = clContactsUs;
    this.clDisconnect = clDisconnect;
    this.clFaqs = clFaqs;
    this.clProbeTimer = clProbeTimer;
    this.clProductRegistration = clProductRegistration;
    this.ibtAmbientTemperature = ibtAmbientTemperature;
    this.ibtAttentions = ibtAttentions;
    this.ibtBack = ibtBack;
    this.ibtBoosterAlarm = ibtBoosterAlarm;
    this.ibtContacts = ibtContacts;
    this.ibtDisconnectNotice = ibtDisconnectNotice;
    this.ibtFaqs = ibtFaqs;
    this.ibtInternalTemperature = ibtInternalTemperature;
    this.ibtProductRegistration = ibtProductRegistration;
    this.ivAbout = ivAbout;
    this.ivAlarm = ivAlarm;
    this.ivAmbientTemperature = ivAmbientTemperature;
    this.ivAttentions = ivAttentions;
    this.ivBoosterAlarm = ivBoosterAlarm;
    this.ivContactUs = ivContactUs;
    this.ivDisconnectionNotice = ivDisconnectionNotice;
    this.ivFaqs = ivFaqs;
    this.ivInternalTemperature = ivInternalTemperature;
    this.ivLanguage = ivLanguage;
    this.ivProductRegistration = ivProductRegistration;
    this.ivScreenDisplay = ivScreenDisplay;
    this.ivTempPreAlert = ivTempPreAlert;
    this.ivTempUnit = ivTempUnit;
    this.llAbout = llAbout;
    this.llAmbientAlarmRight = llAmbientAlarmRight;
    this.llDisconnectAlarmRight = llDisconnectAlarmRight;
    this.llLanguage = llLanguage;
    this.llProbeTimerRight = llProbeTimerRight;
    this.llTempPre = llTempPre;
    this.rlLanguageChose = rlLanguageChose;
    this.rlTop = rlTop;
    this.rlWvPre = rlWvPre;
    this.rlWvRingtone = rlWvRingtone;
    this.tvAmbientAlarm = tvAmbientAlarm;
    this.tvDisconnectAlarm = tvDisconnectAlarm;
    this.tvLanguage = tvLanguage;
    this.tvProbeAlarm = tvProbeAlarm;
    this.tvTempPre = tvTempPre;
    this.tvVersion = tvVersion;
    this.wvLanguage = wvLanguage;
    this.wvPreAlarm = wvPreAlarm;
    this.wvRingtone = wvRingtone;
  }

  /**
   * Required by ViewBinding; returns the same object bind was given, already cast to
   * ConstraintLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, because it is dereferenced
   * directly before bind runs.
   */
  @NonNull
  public static FragmentSettingMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent but false lets LayoutInflater build the root's layout parameters from
    // parent without attaching it, so attachment is decided solely by the flag below.
    View root = inflater.inflate(R.layout.fragment_setting_menu, parent, false);
    if (attachToParent) {
      // The root is added before bind runs; if bind then throws for a missing id, the view has
      // already been added to parent.
      parent.addView(root);
    }
    // Binds the inflated root itself; with attachToParent true this matters, because letting the
    // inflater attach would make it return the parent instead of the root.
    return bind(root);
  }

  /**
   * Works on any already-inflated view whose descendants carry the expected ids;
   * ViewBindings.findChildViewById searches the children of rootView, so the root's own id is
   * never matched.
   */
  @NonNull
  public static FragmentSettingMenuBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the id of the lookup
    // that failed; the error message at the end reads this value.
    int id;
    // A labeled block used as an early exit: each failed lookup jumps past the return to the error
    // path, and the only way to reach the code after the block is such a break.
    missingId: {
      // Lookups run in the same order as the fields, and the first null stops the scan; later ids
      // are not checked, so adding back one missing view can reveal the next on the following run.
      id = R.id.bt_c;
      AppCompatButton btC = ViewBindings.findChildViewById(rootView, id);
      if (btC == null) {
        break missingId;
      }

      id = R.id.bt_f;
      AppCompatButton btF = ViewBindings.findChildViewById(rootView, id);
      if (btF == null) {
        break missingId;
      }

      id = R.id.bt_screen_auto;
      AppCompatButton btScreenAuto = ViewBindings.findChildViewById(rootView, id);
      if (btScreenAuto == null) {
        break missingId;
      }

      // Example: if the layout lacked bt_screen_dark, btC, btF and btScreenAuto would resolve,
      // this lookup would return null, id would stay R.id.bt_screen_dark, and the exception
      // message would end with a resource name of the form package:id/bt_screen_dark.
      id = R.id.bt_screen_dark;
      AppCompatButton btScreenDark = ViewBindings.findChildViewById(rootView, id);
      if (btScreenDark == null) {
        break missingId;
      }

      id = R.id.bt_screen_light;
      AppCompatButton btScreenLight = ViewBindings.findChildViewById(rootView, id);
      if (btScreenLight == null) {
        break missingId;
      }

      id = R.id.bt_wv_cancel;
      AppCompatButton btWvCancel = ViewBindings.findChildViewById(rootView, id);
      if (btWvCancel == null) {
        break missingId;
      }

      id = R.id.bt_wv_ok;
      AppCompatButton btWvOk = ViewBindings.findChildViewById(rootView, id);
      if (btWvOk == null) {
        break missingId;
      }

      id = R.id.bt_wv_pre_cancel;
      // The generic lookup takes Button from the declared local here, so a view of any Button
      // subclass, AppCompatButton included, satisfies it.
      Button btWvPreCancel = ViewBindings.findChildViewById(rootView, id);
      if (btWvPreCancel == null) {
        break missingId;
      }

      id = R.id.bt_wv_pre_ok;
      Button btWvPreOk = ViewBindings.findChildViewById(rootView, id);
      if (btWvPreOk == null) {
        break missingId;
      }

      id = R.id.bt_wv_ringtone_cancel;
      Button btWvRingtoneCancel = ViewBindings.findChildViewById(rootView, id);
      if (btWvRingtoneCancel == null) {
        break missingId;
      }

      id = R.id.bt_wv_ringtone_ok;
      Button btWvRingtoneOk = ViewBindings.findChildViewById(rootView, id);
      if (btWvRingtoneOk == null) {
        break missingId;
      }

      id = R.id.cl_about;
      ConstraintLayout clAbout = ViewBindings.findChildViewById(rootView, id);
      if (clAbout == null) {
        break missingId;
      }

      // The id constant is cl_Ambient with an upper-case A; R field names are case-sensitive, so
      // it must match the layout id exactly, while the Java field stays clAmbient.
      id = R.id.cl_Ambient;
      ConstraintLayout clAmbient = ViewBindings.findChildViewById(rootView, id);
      if (clAmbient == null) {
        break missingId;
      }

      id = R.id.cl_contacts_us;
      ConstraintLayout clContactsUs = ViewBindings.findChildViewById(rootView, id);
      if (clContactsUs == null) {
        break missingId;
      }

      id = R.id.cl_disconnect;
      ConstraintLayout clDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (clDisconnect == null) {
        break missingId;
      }

      id = R.id.cl_faqs;
      ConstraintLayout clFaqs = ViewBindings.findChildViewById(rootView, id);
      if (clFaqs == null) {
        break missingId;
      }

      id = R.id.cl_probe_timer;
      ConstraintLayout clProbeTimer = ViewBindings.findChildViewById(rootView, id);
      if (clProbeTimer == null) {
        break missingId;
      }

      id = R.id.cl_product_registration;
      ConstraintLayout clProductRegistration = ViewBindings.findChildViewById(rootView, id);
      if (clProductRegistration == null) {
        break missingId;
      }

      id = R.id.ibt_ambient_temperature;
      ImageButton ibtAmbientTemperature = ViewBindings.findChildViewById(rootView, id);
      if (ibtAmbientTemperature == null) {
        break missingId;
      }

      id = R.id.ibt_attentions;
      ImageButton ibtAttentions = ViewBindings.findChildViewById(rootView, id);
      if (ibtAttentions == null) {
        break missingId;
      }

      id = R.id.ibt_back;
      ImageButton ibtBack = ViewBindings.findChildViewById(rootView, id);
      if (ibtBack == null) {
        break missingId;
      }

      id = R.id.ibt_booster_alarm;
      ImageButton ibtBoosterAlarm = ViewBindings.findChildViewById(rootView, id);
      if (ibtBoosterAlarm == null) {
        break missingId;
      }

      id = R.id.ibt_contacts;
      ImageButton ibtContacts = ViewBindings.findChildViewById(rootView, id);
      if (ibtContacts == null) {
        break missingId;
      }

      id = R.id.ibt_disconnect_notice;
      ImageButton ibtDisconnectNotice = ViewBindings.findChildViewById(rootView, id);
      if (ibtDisconnectNotice == null) {
        break missingId;
      }

      id = R.id.ibt_faqs;
      ImageButton ibtFaqs = ViewBindings.findChildViewById(rootView, id);
      if (ibtFaqs == null) {
        break missingId;
      }

      id = R.id.ibt_internal_temperature;
      ImageButton ibtInternalTemperature = ViewBindings.findChildViewById(rootView, id);
      if (ibtInternalTemperature == null) {
        break missingId;
      }

      id = R.id.ibt_product_registration;
      ImageButton ibtProductRegistration = ViewBindings.findChildViewById(rootView, id);
      if (ibtProductRegistration == null) {
        break missingId;
      }

      // A view of the wrong class at one of these ids ends bind with ClassCastException, which
      // bypasses the error path below, so that message will not name the id.
      id = R.id.iv_about;
      AppCompatImageView ivAbout = ViewBindings.findChildViewById(rootView, id);
      if (ivAbout == null) {
        break missingId;
      }

      id = R.id.iv_alarm;
      AppCompatImageView ivAlarm = ViewBindings.findChildViewById(rootView, id);
      if (ivAlarm == null) {
        break missingId;
      }

      id = R.id.iv_ambient_temperature;
      AppCompatImageView ivAmbientTemperature = ViewBindings.findChildViewById(rootView, id);
      if (ivAmbientTemperature == null) {
        break missingId;
      }

      id = R.id.iv_attentions;
      AppCompatImageView ivAttentions = ViewBindings.findChildViewById(rootView, id);
      if (ivAttentions == null) {
        break missingId;
      }

      id = R.id.iv_booster_alarm;
      AppCompatImageView ivBoosterAlarm = ViewBindings.findChildViewById(rootView, id);
      if (ivBoosterAlarm == null) {
        break missingId;
      }

      id = R.id.iv_contact_us;
      AppCompatImageView ivContactUs = ViewBindings.findChildViewById(rootView, id);
      if (ivContactUs == null) {
        break missingId;
      }

      id = R.id.iv_disconnection_notice;
      AppCompatImageView ivDisconnectionNotice = ViewBindings.findChildViewById(rootView, id);
      if (ivDisconnectionNotice == null) {
        break missingId;
      }

      id = R.id.iv_faqs;
      AppCompatImageView ivFaqs = ViewBindings.findChildViewById(rootView, id);
      if (ivFaqs == null) {
        break missingId;
      }

      id = R.id.iv_internal_temperature;
      AppCompatImageView ivInternalTemperature = ViewBindings.findChildViewById(rootView, id);
      if (ivInternalTemperature == null) {
        break missingId;
      }

      id = R.id.iv_language;
      AppCompatImageView ivLanguage = ViewBindings.findChildViewById(rootView, id);
      if (ivLanguage == null) {
        break missingId;
      }

      id = R.id.iv_product_registration;
      AppCompatImageView ivProductRegistration = ViewBindings.findChildViewById(rootView, id);
      if (ivProductRegistration == null) {
        break missingId;
      }

      id = R.id.iv_screen_display;
      AppCompatImageView ivScreenDisplay = ViewBindings.findChildViewById(rootView, id);
      if (ivScreenDisplay == null) {
        break missingId;
      }

      id = R.id.iv_temp_pre_alert;
      AppCompatImageView ivTempPreAlert = ViewBindings.findChildViewById(rootView, id);
      if (ivTempPreAlert == null) {
        break missingId;
      }

      id = R.id.iv_temp_unit;
      AppCompatImageView ivTempUnit = ViewBindings.findChildViewById(rootView, id);
      if (ivTempUnit == null) {
        break missingId;
      }

      // ll_about and cl_about are separate ids; both must be present, one as LinearLayoutCompat
      // and one as ConstraintLayout.
      id = R.id.ll_about;
      LinearLayoutCompat llAbout = ViewBindings.findChildViewById(rootView, id);
      if (llAbout == null) {
        break missingId;
      }

      id = R.id.ll_ambient_alarm_right;
      LinearLayoutCompat llAmbientAlarmRight = ViewBindings.findChildViewById(rootView, id);
      if (llAmbientAlarmRight == null) {
        break missingId;
      }

      id = R.id.ll_disconnect_alarm_right;
      LinearLayoutCompat llDisconnectAlarmRight = ViewBindings.findChildViewById(rootView, id);
      if (llDisconnectAlarmRight == null) {
        break missingId;
      }

      id = R.id.ll_language;
      LinearLayoutCompat llLanguage = ViewBindings.findChildViewById(rootView, id);
      if (llLanguage == null) {
        break missingId;
      }

      id = R.id.ll_probe_timer_right;
      LinearLayoutCompat llProbeTimerRight = ViewBindings.findChildViewById(rootView, id);
      if (llProbeTimerRight == null) {
        break missingId;
      }

      id = R.id.ll_temp_pre;
      LinearLayoutCompat llTempPre = ViewBindings.findChildViewById(rootView, id);
      if (llTempPre == null) {
        break missingId;
      }

      // rl_language_chose is spelled the same in the id and the field; renaming the layout id
      // removes this R constant and this line stops compiling.
      id = R.id.rl_language_chose;
      RelativeLayout rlLanguageChose = ViewBindings.findChildViewById(rootView, id);
      if (rlLanguageChose == null) {
        break missingId;
      }

      id = R.id.rl_top;
      RelativeLayout rlTop = ViewBindings.findChildViewById(rootView, id);
      if (rlTop == null) {
        break missingId;
      }

      id = R.id.rl_wv_pre;
      RelativeLayout rlWvPre = ViewBindings.findChildViewById(rootView, id);
      if (rlWvPre == null) {
        break missingId;
      }

      id = R.id.rl_wv_ringtone;
      RelativeLayout rlWvRingtone = ViewBindings.findChildViewById(rootView, id);
      if (rlWvRingtone == null) {
        break missingId;
      }

      id = R.id.tv_ambient_alarm;
      AppCompatTextView tvAmbientAlarm = ViewBindings.findChildViewById(rootView, id);
      if (tvAmbientAlarm == null) {
        break missingId;
      }

      id = R.id.tv_disconnect_alarm;
      AppCompatTextView tvDisconnectAlarm = ViewBindings.findChildViewById(rootView, id);
      if (tvDisconnectAlarm == null) {
        break missingId;
      }

      id = R.id.tv_language;
      AppCompatTextView tvLanguage = ViewBindings.findChildViewById(rootView, id);
      if (tvLanguage == null) {
        break missingId;
      }

      id = R.id.tv_probe_alarm;
      AppCompatTextView tvProbeAlarm = ViewBindings.findChildViewById(rootView, id);
      if (tvProbeAlarm == null) {
        break missingId;
      }

      id = R.id.tv_temp_pre;
      AppCompatTextView tvTempPre = ViewBindings.findChildViewById(rootView, id);
      if (tvTempPre == null) {
        break missingId;
      }

      // tvVersion is only located here; any text it shows is set by code outside this class.
      id = R.id.tv_version;
      AppCompatTextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.wv_language;
      WheelView wvLanguage = ViewBindings.findChildViewById(rootView, id);
      if (wvLanguage == null) {
        break missingId;
      }

      id = R.id.wv_pre_alarm;
      WheelView wvPreAlarm = ViewBindings.findChildViewById(rootView, id);
      if (wvPreAlarm == null) {
        break missingId;
      }

      // Last lookup; reaching the return below means all sixty child views were found.
      id = R.id.wv_ringtone;
      WheelView wvRingtone = ViewBindings.findChildViewById(rootView, id);
      if (wvRingtone == null) {
        break missingId;
      }

      // The root is cast only here: if rootView is not a ConstraintLayout, all sixty lookups
      // succeed and then this line throws ClassCastException. The argument order mirrors the
      // constructor's parameter list.
      return new FragmentSettingMenuBinding((ConstraintLayout) rootView, btC, btF, btScreenAuto,
          btScreenDark, btScreenLight, btWvCancel, btWvOk, btWvPreCancel, btWvPreOk,
          btWvRingtoneCancel, btWvRingtoneOk, clAbout, clAmbient, clContactsUs, clDisconnect,
          clFaqs, clProbeTimer, clProductRegistration, ibtAmbientTemperature, ibtAttentions,
          ibtBack, ibtBoosterAlarm, ibtContacts, ibtDisconnectNotice, ibtFaqs,
          ibtInternalTemperature, ibtProductRegistration, ivAbout, ivAlarm, ivAmbientTemperature,
          ivAttentions, ivBoosterAlarm, ivContactUs, ivDisconnectionNotice, ivFaqs,
          ivInternalTemperature, ivLanguage, ivProductRegistration, ivScreenDisplay,
          ivTempPreAlert, ivTempUnit, llAbout, llAmbientAlarmRight, llDisconnectAlarmRight,
          llLanguage, llProbeTimerRight, llTempPre, rlLanguageChose, rlTop, rlWvPre, rlWvRingtone,
          tvAmbientAlarm, tvDisconnectAlarm, tvLanguage, tvProbeAlarm, tvTempPre, tvVersion,
          wvLanguage, wvPreAlarm, wvRingtone);
    }
    // Turns the numeric id into a readable name through the root's Resources; getResourceName
    // returns a name of the form package:type/entry, which stays meaningful across builds where
    // numeric ids differ.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers that want to recover must catch that type; no
    // partially built instance is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
