/*
 * A HashMap that also records keys in first-insertion order, so entries can be read by index. put
 * appends only new keys, while remove and clear keep the order list matching the map.
 */
package example.lan.myapplication;

import java.util.HashMap;
import java.util.Vector;

public class KeepHashMap<K,V> extends HashMap<K,V> {
    private Vector<K> m_mapstr=new Vector<K>();
    @Override
    public V put(K key, V value)
    {
        // Replacing an existing key's value keeps its original position; indexOf scans the whole
        // list on each put.
        if(m_mapstr.indexOf(key)==-1){
            m_mapstr.add(key);
        }
        return super.put(key,value);
    }

    @Override
    public void clear(){
        m_mapstr.clear();
        super.clear();
    }


    @Override
    public V remove(Object key)
    {
        m_mapstr.remove(key);

        return super.remove(key);
    }


    public K getPosKey(int pos)
    {
        return pos<m_mapstr.size()?m_mapstr.get(pos):null;

    }

    public V getByPos(int pos)
    {
        K mykey= getPosKey(pos);
        return mykey !=null?super.get(mykey):null;
    }
}
