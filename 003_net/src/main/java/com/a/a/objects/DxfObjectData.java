/*
 * Base for every parsed drawing object. readObjectData reads the object's handle, then extended
 * data blocks into extensionData keyed by handle, and only then calls readSpecificData so each
 * subclass parses its own fields from the same three streams. The ObjectResolver given to the
 * constructor is shared with the ObjectList, HandleList and ObjectMap views. Those views resolve
 * stored handles on each access rather than holding objects. Reactor handles gathered by
 * readReactors are what HandleList exposes.
 */
package com.a.a.objects;

import com.velmeria.dwg.FileVersion;
import com.velmeria.dwg.core.BitBuffer;
import com.velmeria.dwg.core.TypedValue;
import com.velmeria.dwg.core.Vector3;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public abstract class DxfObjectData {

    /**
     * Read through ObjectList, where a null slot yields a null object instead of being resolved.
     */
    protected TypedValue[] objectHandles;
    /**
     * Filled by readReactors and read by index through HandleList.
     */
    List reactors = new ArrayList();
    /**
     * Each key is the handle that opened an extended data block, and each value is the Object[]
     * stored for that block.
     */
    Map extensionData = new HashMap();
    protected final ObjectResolver context;
    protected TypedValue dictionaryHandle;
    public TypedValue handle;

    public DxfObjectData(ObjectResolver context) {
        this.context = context;
    }

    public void readObjectData(BitBuffer bitdata, BitBuffer textdata,
            BitBuffer handles, FileVersion version) {
        System.out.println(this
                + ".readFromStreams(BitBuffer dataStream, BitBuffer stringStream, BitBuffer handleStream, FileVersion:"
                + version + ")");
        this.handle = bitdata.q();
        int sizeOfExtendedObjectData = bitdata.h();
        System.out.println("sizeOfExtendedObjectData:" + sizeOfExtendedObjectData);

        // extended data comes in sized blocks, each keyed by a handle, until a size of zero
        while(sizeOfExtendedObjectData != 0){
            TypedValue handle = bitdata.q();
            List values = new ArrayList();
            Stack parents = new Stack();
            // The block ends at the a() value plus the size times eight. For a size of 12 starting
            // at 100, reading stops once a() reaches 196.
            int expectedOffsetBit = bitdata.a() + sizeOfExtendedObjectData * 8;
              System.out.println("expected:" + expectedOffsetBit);
            // Each pass reads one group code and appends its value to the current list. An
            // unrecognised code aborts the whole read.
            while(bitdata.a() < expectedOffsetBit){
                int dxfGroupCode = bitdata.d();
                System.out.println("dxfGroupCode:" + dxfGroupCode);
                switch(dxfGroupCode){
                case 0: {
                    // The text holds length UTF-16LE code units of two bytes each. The length is
                    // rejected if negative or if length*2 exceeds expectedOffsetBit minus a(); the
                    // comparison is done in long so a huge length cannot overflow.
                    int length = bitdata.e();
                    System.out.println("length:" + length);
                    if (length < 0 || length * 2L > (long) expectedOffsetBit - bitdata.a()) {
                        throw new RuntimeException("Unexpected length");
                    }
                    byte[] text = new byte[length * 2];
                    for(int i=0; i<length * 2; i++){
                        text[i] = (byte)bitdata.d();
                    }
                    try {
                        String textStr = new String(text, "UTF-16LE");
                        System.out.println("text:" + textStr);
                        values.add(textStr);
                    }
                    catch (UnsupportedEncodingException e) {
                        throw new RuntimeException("Should not happen");
                    }
                    // One more value follows the text and is consumed before the next group code.
                    int end = bitdata.d();
                    break;
                }
                case 2: {
                    int tmp = bitdata.d();
                    // A 0 saves the current list on parents and starts a nested one. A 1 pops the
                    // parent and appends the child as an Object[], so 0, text, 1 yields [...,
                    // [text]]. Other values change nothing, and a 1 with nothing open throws
                    // EmptyStackException from the Stack.
                    switch(tmp) {
                    case 0: {
                        parents.push(values);
                        values = new ArrayList();
                        break;
                    }
                    case 1: {
                        List child = values;
                        values = (List)parents.pop();
                        values.add(child.toArray());
                        break;
                    }
                    default:
                        break;
                    }
                    
                    break;
                }
                case 3:
                case 5: {
                    // Codes 3 and 5 both read eight values and store them as a TypedValue tagged
                    // 5.
                    int[] handleBytes = bitdata.e(8);
                    TypedValue value = new TypedValue(5, handleBytes);
                    values.add(value);
                    break;
                }
                case 4: {
                    // Binary data is a count, bounded like the text length but without doubling,
                    // followed by that many bytes.
                    int byteNum = bitdata.d();
                    if (byteNum < 0 || byteNum > (long) expectedOffsetBit - bitdata.a()) {
                        throw new RuntimeException("Unexpected length");
                    }
                    byte[] binaries = new byte[byteNum];
                    for(int i=0; i<byteNum; i++){
                        binaries[i] = (byte)bitdata.d();
                    }
                    values.add(binaries);
                    break;
                }
                case 10:
                case 11:
                case 12:
                case 13: {
                    double x = bitdata.o();
                    double y = bitdata.o();
                    double z = bitdata.o();
                    values.add(new Vector3(x, y, z));
                    break;
                }
                case 40:
                case 41:
                case 42: {
                    double a = bitdata.o();
                    values.add(Double.valueOf(a));
                    break;
                }
                case 70: {
                    short s70 = (short)bitdata.f();
                    values.add(Short.valueOf(s70));
                    break;
                }
                case 71: {
                    long l71 = bitdata.g();
                    values.add(Long.valueOf(l71));
                    break;
                }
                default:
                    throw new RuntimeException("Unexpected case");
                }
            }
            // Checked only when assertions are enabled; otherwise a block that ends past its mark
            // is stored as is.
            assert bitdata.a() == expectedOffsetBit;
            // Stores the current list, which is the inner list rather than the block's top level
            // if a nesting opened by 2/0 was not closed.
            extensionData.put(handle, values.toArray());
            sizeOfExtendedObjectData = bitdata.h();
        }
        // Runs only after a zero size ends the extended data, so subclass parsing starts right
        // after it.
        this.readSpecificData(bitdata, textdata, handles, version);
    }

    protected abstract void readSpecificData(
            BitBuffer bitdata, BitBuffer textdata,
            BitBuffer handles, FileVersion version);

    protected void readReactors(BitBuffer bitdata, BitBuffer textdata,
            BitBuffer handles, FileVersion version) {
        // read reactor handles until reading from the handle stream fails
        while (true) {
            try {
                TypedValue handle = handles.a(this.handle);
                this.reactors.add(handle);
            } catch (RuntimeException e) {
                break;
            }
        }

        handles.u();
        handles.v();
    }

    public List getObjectList() {
        return new ObjectList(this);
    }

    /**
     * Both this method and getDictionaryObject resolve dictionaryHandle and cast the result to
     * Dictionary2, so a resolved object of another type raises ClassCastException.
     */
    public Dictionary2 getExtensionDictionary() {
        if (this.dictionaryHandle == null) {
            return null;
        }
        return (Dictionary2) this.context.resolve(this.dictionaryHandle);
    }

    /**
     * Returns a new view over extensionData whose keys are resolved to Entity2 objects only when
     * read.
     */
    public Map getExtensionMap() {
        return new ObjectMap(this);
    }

    public Dictionary2 getDictionaryObject() {
        if (this.dictionaryHandle == null) {
            return null;
        }
        return (Dictionary2) this.context.resolve(this.dictionaryHandle);
    }

    public List getHandles() {
        return new HandleList(this);
    }
}
