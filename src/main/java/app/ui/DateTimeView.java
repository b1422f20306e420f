/*
 * Adds a label, a date picker and a 24-hour time picker to a given layout, and reads the chosen
 * moment back as epoch milliseconds. The pickers are kept in static fields. Each inflate therefore
 * replaces them, and getTimeLong always reads the most recently created pair. The shared
 * tmpCalendar decides both the starting value and the time zone used for reading back. When it is
 * null, the model's time read in GMT is used.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;

import java.util.Calendar;
import java.util.TimeZone;

import app.motion.LayoutHelper;
import layout.LayoutConstants;
import models.TimestampModel;

public class DateTimeView extends FrameLayout implements LayoutConstants {

    private static DatePicker datePicker;
    private static TimePicker timePicker;
    private static Calendar utcCalendar;
    private static Calendar tmpCalendar;

    /**
     * Private, because instances come only from inflate. The view itself holds no children.
     */
    private DateTimeView(DatePicker datePicker_, TimePicker timePicker_) {
        super(DPMobileApplication.getCurrentActivity());
        datePicker = datePicker_;
        timePicker = timePicker_;
        setFilterTouchesWhenObscured(true);
    }

    @SuppressLint("NewApi")
	public static DateTimeView inflate(TimestampModel spr, Calendar clone, LinearLayout back) {

        TextView prTitle = ViewFactory.createTextView(DPMobileApplication.getCurrentActivity(), spr.getLabel().getText(), spr.getLabel().getStyle(), null);
        prTitle.setPadding(0, LayoutHelper.scaleSize(8), 0, LayoutHelper.scaleSize(8));
        back.addView(prTitle);

        DatePicker dp = new DatePicker(DPMobileApplication.getCurrentActivity());
        TimePicker tp = new TimePicker(DPMobileApplication.getCurrentActivity());

        Calendar c;
        // A non-null clone only chooses the shared tmpCalendar as the source; the argument's own
        // fields are not read.
        if (clone!=null){
            c=tmpCalendar;
        }else{
            c =Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.setTimeInMillis(spr.getTimeMillis());
        }

        dp.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), null);
        dp.setPadding(ViewFactory.getTitleDimens().getLeft(), ViewFactory.getTitleDimens().getTop(), ViewFactory.getTitleDimens().getRight(), ViewFactory.getTitleDimens().getBottom());
        tp.setIs24HourView(true);
        
        // Below API level M, only the older setCurrentHour and setCurrentMinute calls are
        // available. From M on, setHour and setMinute replace them.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
        	tp.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        	tp.setCurrentMinute(c.get(Calendar.MINUTE));
        }else{
        	tp.setHour(c.get(Calendar.HOUR_OF_DAY));
        	tp.setMinute(c.get(Calendar.MINUTE)); 
        }
        
        tp.setPadding(ViewFactory.getLargeDimens().getLeft(), ViewFactory.getLargeDimens().getTop(), ViewFactory.getLargeDimens().getRight(), ViewFactory.getLargeDimens().getBottom());

        //set result
        DateTimeView result = new DateTimeView(dp, tp);

        // The pickers are added to back, not to the returned view.
        back.addView(dp);
        back.addView(tp);
        
        return result;
    }

    @SuppressLint("NewApi")
    public long getTimeLong() {
        // A fresh GMT calendar is made on every call. The five-argument set leaves its seconds and
        // milliseconds at the current time.
        utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

		int hours;
		int minutes;
		
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
			hours = timePicker.getCurrentHour();
			minutes = timePicker.getCurrentMinute();
		}else{
			hours = timePicker.getHour();
			minutes = timePicker.getMinute();
		}
		
        // If a tmpCalendar is set, the picked fields are written into it, so that shared calendar
        // changes and its own time zone applies.
        if (tmpCalendar!=null){
            tmpCalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hours, minutes);
            return tmpCalendar.getTimeInMillis();
        }else{
            utcCalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hours, minutes);
            return utcCalendar.getTimeInMillis();
        }
    }

    public static void clearTmpCalendar(){
        tmpCalendar=null;
    }

    public static DatePicker getDatePicker() {
        return datePicker;
    }

    public static TimePicker getTimePicker() {
        return timePicker;
    }

    public static Calendar getTmpCalendar() {
        return tmpCalendar;
    }

    public static void setDatePicker(DatePicker datePicker) {
        DateTimeView.datePicker = datePicker;
    }

    public static void setTmpCalendar(Calendar tmpCalendar) {
        DateTimeView.tmpCalendar = tmpCalendar;
    }
}
