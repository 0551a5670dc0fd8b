/*
 * Describes one day in a channel's program guide: its start time, weekday, month, day of month,
 * the index of its first program and its own index. current, past and future place the live
 * manager's clock against the 86400-unit day that starts at _startTime.
 */
package b00li.tv;

public class EPGDate {

    Channel _channel;
    long    _startTime;
    int     _dayInWeek;
    int     _mon;
    int     _dateInMon;
    int     _startProgramIdx;
    int     _index;

    //EPG用的
    public EPGDate(Channel channel, long startTime, int dayin, int mon, int datein, int pstartIdx, int index) {

        _channel = channel;
        _startTime = startTime;
        _dayInWeek = dayin;
        _mon = mon;
        _dateInMon = datein;
        _startProgramIdx = pstartIdx;
        _index = index;
    }

    /**
     * Copies every field, including the channel reference, so both objects share one Channel.
     */
    public EPGDate(EPGDate date) {
        _channel         = date._channel;
        _startTime       = date._startTime;
        _dayInWeek       = date._dayInWeek;
        _mon             = date._mon;
        _dateInMon       = date._dateInMon;
        _startProgramIdx = date._startProgramIdx;
        _index           = date._index;
    }

    /***
     * 清除連結
     *
     * @return EPGDate
     */
    public EPGDate disAssociate() {
        // After this, current, past and future dereference a null channel and throw, so call them
        // only while still associated.
        _channel = null;
        return this;
    }

    /***
     * 取得星期
     *
     * @return int date
     */
    public int getDayInWeek() {
        return _dayInWeek;
    }


    /***
     * 取得開始時間
     *
     * @return long
     */
    public long getStartTime() {
        return _startTime;
    }


    /***
     * 判斷是否為當天
     *
     * @return bool
     */
    public boolean current() {
        long now = _channel.getLiveManager().getCurrentTime();
        // The window is half open: with _startTime 1000, a clock of 87399 is current and 87400 is
        // already past.
        return now >= _startTime && now < _startTime + 86400;
    }
    

    /***
     * 判斷是否為過期資料
     *
     */
    public boolean past() {
        long now = _channel.getLiveManager().getCurrentTime();
        return now >= _startTime + 86400;
    }

    /***
     * 判斷是否為未來資料
     *
     */
    public boolean future() {
        long now = _channel.getLiveManager().getCurrentTime();
        // For any one clock reading, exactly one of current, past and future is true.
        return now < _startTime;
    }



    /***
     * 取得月份
     *
     * @return int
     */
    public int getMonth() {
        return _mon;
    }


    /***
     * 取得日期
     *
     * @return int
     */
    public int getDate() {
        return _dateInMon;
    }


    /***
     * 取得開始的節目
     *
     * @return int
     */
    public int getStartProgramIdx() {
        return _startProgramIdx;
    }


    /***
     * 取得索引
     *
     * @return int
     */
    public int getIndex() {
        return _index;
    }
}
