/*
 * Parses one record from three DWG streams into a long list of public DwgValue holders, all filled
 * by the constructor in a single pass. The constructor takes the bit buffer, string stream and
 * handle stream from the DwgStreams it is given, then reads from them in a hard-coded sequence.
 * Which stored value lands in which field depends only on the order of calls against each stream.
 * The DwgVersion argument changes two spots: extra skipped fields at the start, and one optional
 * handle. Two nested RecordSection objects are built from the same bit buffer and handle stream
 * partway through, and a finish call on the bit buffer closes the pass.
 */
package com.a.a;

import com.a.a.a.DwgColor;
import com.a.a.a.DwgHandle;
import com.a.a.a.DwgStream;
import com.a.a.a.DwgStreams;
import com.a.a.a.DwgValue;
import com.a.a.a.HandleKind;

/**
 * A RecordLayout can only be made through its constructor, which reads every value eagerly, so
 * creating one consumes this record's portion of each stream. The fields are public and final:
 * callers read results from the holders directly, and the holder references never change after
 * construction even though their contents are set by the reads.
 */
public class RecordLayout {
    /**
     * Declaration order roughly follows read order, but only the constructor decides stream order.
     * For example, handleAM is declared after handleAL yet is read before handleAG. Reordering
     * these declarations changes nothing, while reordering reads in the constructor shifts every
     * later value on that stream.
     */
    public final DwgValue<Boolean> flagA = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagB = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagC = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagD = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagE2 = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagF = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagG = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagH = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagI = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagJ = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagK = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagL = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagM = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagN = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagO = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagP = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagQ = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagR = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagS = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagT = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagU = new DwgValue<Boolean>();
    /**
     * intV through intUpperY are filled by readShort, except intUpperD, intUpperE and intUpperF,
     * which use readInt. The reader chosen for each field has to match what is stored, or every
     * later bit-buffer read is misaligned.
     */
    public final DwgValue<Integer> intV = new DwgValue<Integer>();
    public final DwgValue<Integer> intW = new DwgValue<Integer>();
    public final DwgValue<Integer> intX = new DwgValue<Integer>();
    public final DwgValue<Integer> intY = new DwgValue<Integer>();
    public final DwgValue<Integer> intZ = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperA = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperB = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperC = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperD = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperE = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperF = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperG = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperH = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperI = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperJ = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperK = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperL = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperM = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperN = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperO = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperP = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperQ = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperR = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperS = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperT = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperU = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperV = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperW = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperX = new DwgValue<Integer>();
    public final DwgValue<Integer> intUpperY = new DwgValue<Integer>();
    /**
     * realZ through realAt are twenty-one doubles read back to back from the bit buffer, directly
     * after the short/int block above.
     */
    public final DwgValue<Double> realZ = new DwgValue<Double>();
    public final DwgValue<Double> realAa = new DwgValue<Double>();
    public final DwgValue<Double> realAb = new DwgValue<Double>();
    public final DwgValue<Double> realAc = new DwgValue<Double>();
    public final DwgValue<Double> realAd = new DwgValue<Double>();
    public final DwgValue<Double> realAe = new DwgValue<Double>();
    public final DwgValue<Double> realAf = new DwgValue<Double>();
    public final DwgValue<Double> realAg = new DwgValue<Double>();
    public final DwgValue<Double> realAh = new DwgValue<Double>();
    public final DwgValue<Double> realAi = new DwgValue<Double>();
    public final DwgValue<Double> realAj = new DwgValue<Double>();
    public final DwgValue<Double> realAk = new DwgValue<Double>();
    public final DwgValue<Double> realAl = new DwgValue<Double>();
    public final DwgValue<Double> realAm = new DwgValue<Double>();
    public final DwgValue<Double> realAn = new DwgValue<Double>();
    public final DwgValue<Double> realAo = new DwgValue<Double>();
    public final DwgValue<Double> realAp = new DwgValue<Double>();
    public final DwgValue<Double> realAq = new DwgValue<Double>();
    public final DwgValue<Double> realAr = new DwgValue<Double>();
    public final DwgValue<Double> realAs = new DwgValue<Double>();
    public final DwgValue<Double> realAt = new DwgValue<Double>();
    /**
     * intAu through intAEUpper are eleven values read with readInt; componentAF follows them
     * directly in the bit buffer.
     */
    public final DwgValue<Integer> intAu = new DwgValue<Integer>();
    public final DwgValue<Integer> intAv = new DwgValue<Integer>();
    public final DwgValue<Integer> intAw = new DwgValue<Integer>();
    public final DwgValue<Integer> intAx = new DwgValue<Integer>();
    public final DwgValue<Integer> intAy = new DwgValue<Integer>();
    public final DwgValue<Integer> intAz = new DwgValue<Integer>();
    public final DwgValue<Integer> intAUpper = new DwgValue<Integer>();
    public final DwgValue<Integer> intABUpper = new DwgValue<Integer>();
    public final DwgValue<Integer> intACUpper = new DwgValue<Integer>();
    public final DwgValue<Integer> intADUpper = new DwgValue<Integer>();
    public final DwgValue<Integer> intAEUpper = new DwgValue<Integer>();
    public final DwgValue<DwgColor> componentAF = new DwgValue<DwgColor>();
    /**
     * handleAG through handleAL come from the handle stream as HARD_POINTER references. handleAM
     * is instead read from the bit buffer with readInlineHandle, and it is read before any of
     * those six handle-stream reads.
     */
    public final DwgValue<DwgHandle> handleAG = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleAH = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleAI = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleAJ = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleAK = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleAL = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleAM = new DwgValue<DwgHandle>();
    /**
     * realAN is read from the bit buffer just before the two RecordSection objects are built, so
     * in bit-buffer order it sits between componentAF/handleAM and the sections' contents.
     */
    public final DwgValue<Double> realAN = new DwgValue<Double>();
    /**
     * sectionAO and sectionAP are the only fields not wrapped in DwgValue; each is assigned
     * exactly once in the constructor, sectionAO first. Each is given the same bit buffer and
     * handle stream that the surrounding reads use.
     */
    public final RecordSection sectionAO;
    public final RecordSection sectionAP;
    /**
     * textAQ and textAR are the first string-stream values kept in a holder. RecordSection
     * receives only the bit buffer and handle stream, so the string position reached here depends
     * on this constructor's own string reads.
     */
    public final DwgValue<String> textAQ = new DwgValue<String>();
    public final DwgValue<String> textAR = new DwgValue<String>();
    public final DwgValue<Double> realAS = new DwgValue<Double>();
    public final DwgValue<Double> realAT = new DwgValue<Double>();
    public final DwgValue<Double> realAU = new DwgValue<Double>();
    public final DwgValue<Double> realAV = new DwgValue<Double>();
    public final DwgValue<Double> realAW = new DwgValue<Double>();
    public final DwgValue<Double> realAX = new DwgValue<Double>();
    public final DwgValue<Double> realAY = new DwgValue<Double>();
    public final DwgValue<Double> realAZ = new DwgValue<Double>();
    public final DwgValue<Double> realBa = new DwgValue<Double>();
    public final DwgValue<Double> realBb = new DwgValue<Double>();
    public final DwgValue<Double> realBc = new DwgValue<Double>();
    /**
     * intBd is read with readShort and componentBe with readColor, immediately after the eleven
     * doubles realAS through realBc.
     */
    public final DwgValue<Integer> intBd = new DwgValue<Integer>();
    public final DwgValue<DwgColor> componentBe = new DwgValue<DwgColor>();
    /**
     * flagBf through flagBk are six flags read in a row, followed by the four shorts intBl through
     * intBo.
     */
    public final DwgValue<Boolean> flagBf = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagBg = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagBh = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagBi = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagBj = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagBk = new DwgValue<Boolean>();
    public final DwgValue<Integer> intBl = new DwgValue<Integer>();
    public final DwgValue<Integer> intBm = new DwgValue<Integer>();
    public final DwgValue<Integer> intBn = new DwgValue<Integer>();
    public final DwgValue<Integer> intBo = new DwgValue<Integer>();
    public final DwgValue<Double> realBp = new DwgValue<Double>();
    public final DwgValue<Double> realBq = new DwgValue<Double>();
    public final DwgValue<Double> realBr = new DwgValue<Double>();
    public final DwgValue<Double> realBs = new DwgValue<Double>();
    public final DwgValue<Double> realBt = new DwgValue<Double>();
    public final DwgValue<Double> realBu = new DwgValue<Double>();
    public final DwgValue<Double> realBv = new DwgValue<Double>();
    public final DwgValue<Double> realBw = new DwgValue<Double>();
    public final DwgValue<Double> realBx = new DwgValue<Double>();
    /**
     * flagBy and intBz are read as a flag/short pair between the nine doubles realBp..realBx and
     * the four flags flagBUpper..flagBDUpper.
     */
    public final DwgValue<Boolean> flagBy = new DwgValue<Boolean>();
    public final DwgValue<Integer> intBz = new DwgValue<Integer>();
    public final DwgValue<Boolean> flagBUpper = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagBBUpper = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagBCUpper = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagBDUpper = new DwgValue<Boolean>();
    /**
     * componentBE, componentBF and componentBG are three colors read back to back, followed by
     * eleven shorts from intBH to intBR.
     */
    public final DwgValue<DwgColor> componentBE = new DwgValue<DwgColor>();
    public final DwgValue<DwgColor> componentBF = new DwgValue<DwgColor>();
    public final DwgValue<DwgColor> componentBG = new DwgValue<DwgColor>();
    public final DwgValue<Integer> intBH = new DwgValue<Integer>();
    public final DwgValue<Integer> intBI = new DwgValue<Integer>();
    public final DwgValue<Integer> intBJ = new DwgValue<Integer>();
    public final DwgValue<Integer> intBK = new DwgValue<Integer>();
    public final DwgValue<Integer> intBL = new DwgValue<Integer>();
    public final DwgValue<Integer> intBM = new DwgValue<Integer>();
    public final DwgValue<Integer> intBN = new DwgValue<Integer>();
    public final DwgValue<Integer> intBO = new DwgValue<Integer>();
    public final DwgValue<Integer> intBP = new DwgValue<Integer>();
    public final DwgValue<Integer> intBQ = new DwgValue<Integer>();
    public final DwgValue<Integer> intBR = new DwgValue<Integer>();
    public final DwgValue<Boolean> flagBS = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagBT = new DwgValue<Boolean>();
    public final DwgValue<Integer> intBU = new DwgValue<Integer>();
    public final DwgValue<Integer> intBV = new DwgValue<Integer>();
    public final DwgValue<Integer> intBW = new DwgValue<Integer>();
    public final DwgValue<Integer> intBX = new DwgValue<Integer>();
    public final DwgValue<Boolean> flagBY = new DwgValue<Boolean>();
    public final DwgValue<Integer> intBZ = new DwgValue<Integer>();
    public final DwgValue<Boolean> flagCa = new DwgValue<Boolean>();
    public final DwgValue<Boolean> flagCb = new DwgValue<Boolean>();
    /**
     * realCc, textCd, realCe and textCf alternate between the bit buffer and the string stream in
     * the source. Each stream only ever sees its own values in order, so the pairing is about
     * readability rather than storage.
     */
    public final DwgValue<Double> realCc = new DwgValue<Double>();
    public final DwgValue<String> textCd = new DwgValue<String>();
    public final DwgValue<Double> realCe = new DwgValue<Double>();
    public final DwgValue<String> textCf = new DwgValue<String>();
    /**
     * handleCg through handleCn are eight HARD_POINTER handles, all read from the handle stream
     * after textCf.
     */
    public final DwgValue<DwgHandle> handleCg = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCh = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCi = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCj = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCk = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCl = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCm = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCn = new DwgValue<DwgHandle>();
    public final DwgValue<Integer> intCo = new DwgValue<Integer>();
    public final DwgValue<Integer> intCp = new DwgValue<Integer>();
    /**
     * handleCq through handleCy are nine handles read as HARD_OWNER. Then handleCz and
     * handleCUpperA are read as HARD_POINTER, and handleCUpperB as HARD_OWNER. The kind passed for
     * each handle has to stay paired with its position.
     */
    public final DwgValue<DwgHandle> handleCq = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCr = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCs = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCt = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCu = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCv = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCw = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCx = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCy = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCz = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCUpperA = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCUpperB = new DwgValue<DwgHandle>();
    public final DwgValue<Integer> intCC = new DwgValue<Integer>();
    public final DwgValue<Integer> intCD = new DwgValue<Integer>();
    public final DwgValue<String> textCE = new DwgValue<String>();
    public final DwgValue<String> textCF = new DwgValue<String>();
    /**
     * handleCM is read only for new-format data. For older data, it keeps whatever state a freshly
     * constructed DwgValue has.
     */
    public final DwgValue<DwgHandle> handleCG = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCH = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCI = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCJ = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCK = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCL = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleCM = new DwgValue<DwgHandle>();
    public final DwgValue<Integer> intCN = new DwgValue<Integer>();
    public final DwgValue<Integer> intCO = new DwgValue<Integer>();
    public final DwgValue<Integer> intCP = new DwgValue<Integer>();
    /**
     * handleCQ is read only when intCP holds 3; otherwise it is left as constructed.
     */
    public final DwgValue<DwgHandle> handleCQ = new DwgValue<DwgHandle>();
    public final DwgValue<String> textCR = new DwgValue<String>();
    public final DwgValue<String> textCS = new DwgValue<String>();
    /**
     * intCT through intDc mix readRawShort and readShort: intCZ and intDa use readShort, and the
     * others use readRawShort. The two readers are not interchangeable, because each consumes the
     * bit buffer in its own way.
     */
    public final DwgValue<Integer> intCT = new DwgValue<Integer>();
    public final DwgValue<Integer> intCU = new DwgValue<Integer>();
    public final DwgValue<Integer> intCV = new DwgValue<Integer>();
    public final DwgValue<Integer> intCW = new DwgValue<Integer>();
    public final DwgValue<Integer> intCX = new DwgValue<Integer>();
    public final DwgValue<Integer> intCY = new DwgValue<Integer>();
    public final DwgValue<Integer> intCZ = new DwgValue<Integer>();
    public final DwgValue<Integer> intDa = new DwgValue<Integer>();
    public final DwgValue<Integer> intDb = new DwgValue<Integer>();
    public final DwgValue<Integer> intDc = new DwgValue<Integer>();
    public final DwgValue<String> textDd = new DwgValue<String>();
    public final DwgValue<DwgHandle> handleDe = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleDf = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleDg = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleDh = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleDi = new DwgValue<DwgHandle>();
    /**
     * flagDj is followed by two readInt values, intDk and intDl, and then six doubles from realDm
     * to realDr.
     */
    public final DwgValue<Boolean> flagDj = new DwgValue<Boolean>();
    public final DwgValue<Integer> intDk = new DwgValue<Integer>();
    public final DwgValue<Integer> intDl = new DwgValue<Integer>();
    public final DwgValue<Double> realDm = new DwgValue<Double>();
    public final DwgValue<Double> realDn = new DwgValue<Double>();
    public final DwgValue<Double> realDo2 = new DwgValue<Double>();
    public final DwgValue<Double> realDp = new DwgValue<Double>();
    public final DwgValue<Double> realDq = new DwgValue<Double>();
    public final DwgValue<Double> realDr = new DwgValue<Double>();
    public final DwgValue<Integer> intDs = new DwgValue<Integer>();
    public final DwgValue<Integer> intDt = new DwgValue<Integer>();
    public final DwgValue<Double> realDu = new DwgValue<Double>();
    public final DwgValue<Double> realDv = new DwgValue<Double>();
    public final DwgValue<Double> realDw = new DwgValue<Double>();
    public final DwgValue<Double> realDx = new DwgValue<Double>();
    public final DwgValue<Double> realDy = new DwgValue<Double>();
    public final DwgValue<Double> realDz = new DwgValue<Double>();
    public final DwgValue<Integer> intDA = new DwgValue<Integer>();
    public final DwgValue<Integer> intDB = new DwgValue<Integer>();
    public final DwgValue<Double> realDC = new DwgValue<Double>();
    public final DwgValue<Double> realDD = new DwgValue<Double>();
    public final DwgValue<Double> realDE = new DwgValue<Double>();
    public final DwgValue<Integer> intDF = new DwgValue<Integer>();
    public final DwgValue<Integer> intDG = new DwgValue<Integer>();
    public final DwgValue<Integer> intDH = new DwgValue<Integer>();
    public final DwgValue<Integer> intDI = new DwgValue<Integer>();
    public final DwgValue<Integer> intDJ = new DwgValue<Integer>();
    public final DwgValue<Boolean> flagDK = new DwgValue<Boolean>();
    public final DwgValue<DwgColor> componentDL = new DwgValue<DwgColor>();
    /**
     * handleDM, handleDN and handleDO are the last three handle-stream reads of the record, all
     * HARD_POINTER.
     */
    public final DwgValue<DwgHandle> handleDM = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleDN = new DwgValue<DwgHandle>();
    public final DwgValue<DwgHandle> handleDO = new DwgValue<DwgHandle>();
    /**
     * intDP is read with readRawShort. realDQ and the shorts intDR through intDU are the final
     * bit-buffer values before finish.
     */
    public final DwgValue<Integer> intDP = new DwgValue<Integer>();
    public final DwgValue<Double> realDQ = new DwgValue<Double>();
    public final DwgValue<Integer> intDR = new DwgValue<Integer>();
    public final DwgValue<Integer> intDS = new DwgValue<Integer>();
    public final DwgValue<Integer> intDT = new DwgValue<Integer>();
    public final DwgValue<Integer> intDU = new DwgValue<Integer>();

    /**
     * Reads the whole record during construction. The caller must pass streams positioned at the
     * start of this record, and a version that matches the data, because the version decides
     * whether three extra bit-buffer fields are skipped and whether handleCM is read. Nothing here
     * catches or rewinds: if any read call throws, the exception leaves the constructor and no
     * RecordLayout is returned, though the streams have already been advanced.
     */
    public RecordLayout(DwgStreams bitStreams, DwgVersion version) {
        // All three streams come from the one DwgStreams object, and this constructor keeps no
        // other working state. Everything below therefore depends only on where each of these
        // streams currently stands.
        DwgStream bitBuffer = bitStreams.getBitBuffer();
        DwgStream stringStream = bitStreams.getStringStream();
        DwgStream handleStream = bitStreams.getHandleStream();

        // The first string-stream value is read and not stored. It must still be consumed before
        // any kept text, or textAQ and every later string field would receive the wrong value.
        stringStream.readText();
        // New-format data carries one wide field and two ordinary fields ahead of the fixed
        // doubles; they are skipped, not stored. For other data this block is passed over, so the
        // first expectDouble becomes the first bit-buffer read.
        if (version.isNewFormat()) {
            bitBuffer.skipWideField();
            bitBuffer.skipField();
            bitBuffer.skipField();
        }

        // fixed values at the start of the record
        bitBuffer.expectDouble(4.1214856408E11);
        // Each expectDouble call is handed the exact value the bit buffer should hold at that
        // point. The four constants must stay as written and in this order, since changing one
        // changes what the record is checked against.
        bitBuffer.expectDouble(1.0);
        bitBuffer.expectDouble(1.0);
        bitBuffer.expectDouble(1.0);

        // Four more string-stream values are consumed and discarded. Removing any of these calls
        // would shift textAQ and all later text fields by one.
        stringStream.readText();
        stringStream.readText();
        stringStream.readText();
        stringStream.readText();

        // Two longs are read from the bit buffer into locals. They still have to be read here,
        // because the flag block that follows begins only after them.
        long firstLong = bitBuffer.readLong();
        long secondLong = bitBuffer.readLong();

        // Twenty-one flags, flagA through flagU, are read in declaration order. Each readFlag
        // fills the holder passed to it rather than returning a value.
        bitBuffer.readFlag(flagA);
        bitBuffer.readFlag(flagB);
        bitBuffer.readFlag(flagC);
        bitBuffer.readFlag(flagD);
        bitBuffer.readFlag(flagE2);
        bitBuffer.readFlag(flagF);
        bitBuffer.readFlag(flagG);
        bitBuffer.readFlag(flagH);
        bitBuffer.readFlag(flagI);
        bitBuffer.readFlag(flagJ);
        bitBuffer.readFlag(flagK);
        bitBuffer.readFlag(flagL);
        bitBuffer.readFlag(flagM);
        bitBuffer.readFlag(flagN);
        bitBuffer.readFlag(flagO);
        bitBuffer.readFlag(flagP);
        bitBuffer.readFlag(flagQ);
        bitBuffer.readFlag(flagR);
        bitBuffer.readFlag(flagS);
        bitBuffer.readFlag(flagT);
        bitBuffer.readFlag(flagU);
        bitBuffer.readShort(intV);
        bitBuffer.readShort(intW);
        bitBuffer.readShort(intX);
        bitBuffer.readShort(intY);
        bitBuffer.readShort(intZ);
        bitBuffer.readShort(intUpperA);
        bitBuffer.readShort(intUpperB);
        bitBuffer.readShort(intUpperC);
        // These three readInt calls sit inside a long run of readShort calls. Replacing any one
        // with readShort, or the reverse, would misalign every later bit-buffer field.
        bitBuffer.readInt(intUpperD);
        bitBuffer.readInt(intUpperE);
        bitBuffer.readInt(intUpperF);
        bitBuffer.readShort(intUpperG);
        bitBuffer.readShort(intUpperH);
        bitBuffer.readShort(intUpperI);
        bitBuffer.readShort(intUpperJ);
        bitBuffer.readShort(intUpperK);
        bitBuffer.readShort(intUpperL);
        bitBuffer.readShort(intUpperM);
        bitBuffer.readShort(intUpperN);
        bitBuffer.readShort(intUpperO);
        bitBuffer.readShort(intUpperP);
        bitBuffer.readShort(intUpperQ);
        bitBuffer.readShort(intUpperR);
        bitBuffer.readShort(intUpperS);
        bitBuffer.readShort(intUpperT);
        bitBuffer.readShort(intUpperU);
        bitBuffer.readShort(intUpperV);
        bitBuffer.readShort(intUpperW);
        bitBuffer.readShort(intUpperX);
        bitBuffer.readShort(intUpperY);
        // The twenty-one doubles start here and run without a break until intAu.
        bitBuffer.readDouble(realZ);
        bitBuffer.readDouble(realAa);
        bitBuffer.readDouble(realAb);
        bitBuffer.readDouble(realAc);
        bitBuffer.readDouble(realAd);
        bitBuffer.readDouble(realAe);
        bitBuffer.readDouble(realAf);
        bitBuffer.readDouble(realAg);
        bitBuffer.readDouble(realAh);
        bitBuffer.readDouble(realAi);
        bitBuffer.readDouble(realAj);
        bitBuffer.readDouble(realAk);
        bitBuffer.readDouble(realAl);
        bitBuffer.readDouble(realAm);
        bitBuffer.readDouble(realAn);
        bitBuffer.readDouble(realAo);
        bitBuffer.readDouble(realAp);
        bitBuffer.readDouble(realAq);
        bitBuffer.readDouble(realAr);
        bitBuffer.readDouble(realAs);
        bitBuffer.readDouble(realAt);
        // Eleven readInt values follow the doubles; componentAF and the inline handleAM complete
        // this stretch of the bit buffer.
        bitBuffer.readInt(intAu);
        bitBuffer.readInt(intAv);
        bitBuffer.readInt(intAw);
        bitBuffer.readInt(intAx);
        bitBuffer.readInt(intAy);
        bitBuffer.readInt(intAz);
        bitBuffer.readInt(intAUpper);
        bitBuffer.readInt(intABUpper);
        bitBuffer.readInt(intACUpper);
        bitBuffer.readInt(intADUpper);
        bitBuffer.readInt(intAEUpper);
        // componentAF is read as a color, and handleAM is taken inline from the bit buffer rather
        // than from the handle stream. That is why it comes ahead of the handle-stream block
        // despite being declared after it.
        bitBuffer.readColor(componentAF);
        bitBuffer.readInlineHandle(handleAM);

        // The first handle-stream reads of the record: six HARD_POINTER handles, handleAG to
        // handleAL. Their order on the handle stream fixes which handle lands in which holder.
        handleStream.readHandle(handleAG, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleAH, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleAI, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleAJ, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleAK, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleAL, HandleKind.HARD_POINTER);

        // realAN is the last bit-buffer value read before the nested sections take over both
        // shared streams.
        bitBuffer.readDouble(realAN);

        // sectionAO must be constructed before sectionAP, because both consume from the same bit
        // buffer and handle stream. Swapping these two lines would swap their contents, and each
        // section's reads advance the streams that the rest of this constructor continues from.
        sectionAO = new RecordSection(bitBuffer, handleStream);
        sectionAP = new RecordSection(bitBuffer, handleStream);

        // Back on the string stream after the sections: textAQ and textAR take the next two texts
        // following the five discarded ones.
        stringStream.readTextValue(textAQ);
        stringStream.readTextValue(textAR);

        // Eleven doubles, realAS through realBc, continue the bit buffer from where sectionAP
        // finished reading it.
        bitBuffer.readDouble(realAS);
        bitBuffer.readDouble(realAT);
        bitBuffer.readDouble(realAU);
        bitBuffer.readDouble(realAV);
        bitBuffer.readDouble(realAW);
        bitBuffer.readDouble(realAX);
        bitBuffer.readDouble(realAY);
        bitBuffer.readDouble(realAZ);
        bitBuffer.readDouble(realBa);
        bitBuffer.readDouble(realBb);
        bitBuffer.readDouble(realBc);

        // intBd and componentBe sit between the double run and the six flags flagBf..flagBk.
        bitBuffer.readShort(intBd);
        bitBuffer.readColor(componentBe);

        bitBuffer.readFlag(flagBf);
        bitBuffer.readFlag(flagBg);
        bitBuffer.readFlag(flagBh);
        bitBuffer.readFlag(flagBi);
        bitBuffer.readFlag(flagBj);
        bitBuffer.readFlag(flagBk);

        // Four shorts, intBl to intBo, then nine doubles, realBp to realBx.
        bitBuffer.readShort(intBl);
        bitBuffer.readShort(intBm);
        bitBuffer.readShort(intBn);
        bitBuffer.readShort(intBo);

        bitBuffer.readDouble(realBp);
        bitBuffer.readDouble(realBq);
        bitBuffer.readDouble(realBr);
        bitBuffer.readDouble(realBs);
        bitBuffer.readDouble(realBt);
        bitBuffer.readDouble(realBu);
        bitBuffer.readDouble(realBv);
        bitBuffer.readDouble(realBw);
        bitBuffer.readDouble(realBx);

        // flagBy and intBz form a flag/short pair. The four flags after them are read as a
        // separate group.
        bitBuffer.readFlag(flagBy);
        bitBuffer.readShort(intBz);

        bitBuffer.readFlag(flagBUpper);
        bitBuffer.readFlag(flagBBUpper);
        bitBuffer.readFlag(flagBCUpper);
        bitBuffer.readFlag(flagBDUpper);

        // Three colors are read back to back here. Any change in how readColor consumes the stream
        // would shift all the shorts that follow.
        bitBuffer.readColor(componentBE);
        bitBuffer.readColor(componentBF);
        bitBuffer.readColor(componentBG);

        // Eleven shorts, intBH to intBR, are followed by two flags, four shorts, and another
        // flag/short pair (flagBY, intBZ).
        bitBuffer.readShort(intBH);
        bitBuffer.readShort(intBI);
        bitBuffer.readShort(intBJ);
        bitBuffer.readShort(intBK);
        bitBuffer.readShort(intBL);
        bitBuffer.readShort(intBM);
        bitBuffer.readShort(intBN);
        bitBuffer.readShort(intBO);
        bitBuffer.readShort(intBP);
        bitBuffer.readShort(intBQ);
        bitBuffer.readShort(intBR);

        bitBuffer.readFlag(flagBS);
        bitBuffer.readFlag(flagBT);

        bitBuffer.readShort(intBU);
        bitBuffer.readShort(intBV);
        bitBuffer.readShort(intBW);
        bitBuffer.readShort(intBX);

        bitBuffer.readFlag(flagBY);
        bitBuffer.readShort(intBZ);

        // flagCa and flagCb are the last flags before the interleaved double/text group.
        bitBuffer.readFlag(flagCa);
        bitBuffer.readFlag(flagCb);

        // Doubles and texts alternate in the source. realCc and realCe advance only the bit
        // buffer, while textCd and textCf advance only the string stream.
        bitBuffer.readDouble(realCc);
        stringStream.readTextValue(textCd);
        bitBuffer.readDouble(realCe);
        stringStream.readTextValue(textCf);

        // Eight HARD_POINTER handles, handleCg to handleCn, are read from the handle stream.
        handleStream.readHandle(handleCg, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleCh, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleCi, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleCj, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleCk, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleCl, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleCm, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleCn, HandleKind.HARD_POINTER);

        // intCo and intCp are bit-buffer shorts. Placing them between the two handle groups does
        // not affect the handle stream's order.
        bitBuffer.readShort(intCo);
        bitBuffer.readShort(intCp);

        // Nine handles are read as HARD_OWNER, as opposed to the pointer kind used above. The kind
        // passed for each handle must stay paired with its position in the stream.
        handleStream.readHandle(handleCq, HandleKind.HARD_OWNER);
        handleStream.readHandle(handleCr, HandleKind.HARD_OWNER);
        handleStream.readHandle(handleCs, HandleKind.HARD_OWNER);
        handleStream.readHandle(handleCt, HandleKind.HARD_OWNER);
        handleStream.readHandle(handleCu, HandleKind.HARD_OWNER);
        handleStream.readHandle(handleCv, HandleKind.HARD_OWNER);
        handleStream.readHandle(handleCw, HandleKind.HARD_OWNER);
        handleStream.readHandle(handleCx, HandleKind.HARD_OWNER);
        handleStream.readHandle(handleCy, HandleKind.HARD_OWNER);

        // The kind changes mid-run: handleCz and handleCUpperA are read as HARD_POINTER, and
        // handleCUpperB as HARD_OWNER.
        handleStream.readHandle(handleCz, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleCUpperA, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleCUpperB, HandleKind.HARD_OWNER);

        // Two bit-buffer shorts and then two string-stream texts come between handle groups.
        bitBuffer.readShort(intCC);
        bitBuffer.readShort(intCD);

        stringStream.readTextValue(textCE);
        stringStream.readTextValue(textCF);

        // Six HARD_POINTER handles, handleCG to handleCL, are read for every version.
        handleStream.readHandle(handleCG, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleCH, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleCI, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleCJ, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleCK, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleCL, HandleKind.HARD_POINTER);
        // Only new-format data stores handleCM. In older data this handle group ends at handleCL,
        // so the next handle-stream read goes to handleCQ or handleDe.
        if (version.isNewFormat()) {
            handleStream.readHandle(handleCM, HandleKind.HARD_POINTER);
        }

        // intCN uses readInt while intCO and intCP use readShort. intCP has to be filled before
        // the test below reads it.
        bitBuffer.readInt(intCN);
        bitBuffer.readShort(intCO);
        bitBuffer.readShort(intCP);

        // intCP decides whether handleCQ is present. For example, a value of 3 reads one more
        // handle; a value of 0 skips it, so the next handle-stream read goes to handleDe instead.
        // Moving this test above the read of intCP would test an unfilled holder.
        if (intCP.get() == 3) {
            handleStream.readHandle(handleCQ, HandleKind.HARD_POINTER);
        }

        // textCR and textCS are followed by a run of shorts that mostly use readRawShort. Only
        // intCZ and intDa use readShort, and that choice per field must match the stored form.
        stringStream.readTextValue(textCR);
        stringStream.readTextValue(textCS);
        bitBuffer.readRawShort(intCT);
        bitBuffer.readRawShort(intCU);
        bitBuffer.readRawShort(intCV);
        bitBuffer.readRawShort(intCW);
        bitBuffer.readRawShort(intCX);
        bitBuffer.readRawShort(intCY);
        bitBuffer.readShort(intCZ);
        bitBuffer.readShort(intDa);
        bitBuffer.readRawShort(intDb);
        bitBuffer.readRawShort(intDc);
        // textDd is the last string-stream value this record reads.
        stringStream.readTextValue(textDd);

        // Five HARD_POINTER handles, handleDe to handleDi, are read next.
        handleStream.readHandle(handleDe, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleDf, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleDg, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleDh, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleDi, HandleKind.HARD_POINTER);

        // flagDj is followed by two readInt values.
        bitBuffer.readFlag(flagDj);
        bitBuffer.readInt(intDk);
        bitBuffer.readInt(intDl);

        // Six doubles, realDm to realDr, are read in a row.
        bitBuffer.readDouble(realDm);
        bitBuffer.readDouble(realDn);
        bitBuffer.readDouble(realDo2);
        bitBuffer.readDouble(realDp);
        bitBuffer.readDouble(realDq);
        bitBuffer.readDouble(realDr);

        // Two raw shorts separate the two runs of six doubles.
        bitBuffer.readRawShort(intDs);
        bitBuffer.readRawShort(intDt);

        // The second run of six doubles, realDu to realDz, is followed by one readShort, one
        // readRawShort and three more doubles.
        bitBuffer.readDouble(realDu);
        bitBuffer.readDouble(realDv);
        bitBuffer.readDouble(realDw);
        bitBuffer.readDouble(realDx);
        bitBuffer.readDouble(realDy);
        bitBuffer.readDouble(realDz);
        bitBuffer.readShort(intDA);
        bitBuffer.readRawShort(intDB);
        bitBuffer.readDouble(realDC);
        bitBuffer.readDouble(realDD);
        bitBuffer.readDouble(realDE);

        // intDF is read with readInt and is followed by four raw shorts.
        bitBuffer.readInt(intDF);
        bitBuffer.readRawShort(intDG);
        bitBuffer.readRawShort(intDH);
        bitBuffer.readRawShort(intDI);
        bitBuffer.readRawShort(intDJ);

        // flagDK and the color componentDL are the last flag and color values of the record.
        bitBuffer.readFlag(flagDK);
        bitBuffer.readColor(componentDL);

        // These three HARD_POINTER handles are the final handle-stream reads.
        handleStream.readHandle(handleDM, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleDN, HandleKind.HARD_POINTER);
        handleStream.readHandle(handleDO, HandleKind.HARD_POINTER);

        // intDP is a raw short. It comes before the last double, realDQ, and the closing four
        // shorts.
        bitBuffer.readRawShort(intDP);

        bitBuffer.readDouble(realDQ);
        bitBuffer.readShort(intDR);
        bitBuffer.readShort(intDS);
        bitBuffer.readShort(intDT);
        bitBuffer.readShort(intDU);

        // finish is the last call on the bit buffer, so any new bit-buffer field must be read
        // before it. The string and handle streams receive no matching call here.
        bitBuffer.finish();
    }
}
