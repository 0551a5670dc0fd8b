/*
 * Holds the id, name and list index of one favorite channel exactly as passed to the constructor;
 * the getters return them unchanged and nothing here validates or alters them.
 */
package b00li.tv;

public class FavoriteChannel {

    int     _index;
    String  _id;
    String  _name;

    public FavoriteChannel(String id, String name, int index) {
        _id   = id;
        _name = name;
        _index = index;
    }


    /***
     * 取得頻道名稱
     *
     * @return _name
     */
    public String getName() {
        return _name;
    }


    /***
     * 取得收藏頻道ID
     *
     * @return _id
     */
    public String getId() {
        return _id;
    }


    /***
     * 取得索引
     *
     * @return _index
     */
    public int getIndex() {
        return _index;
    }
}
