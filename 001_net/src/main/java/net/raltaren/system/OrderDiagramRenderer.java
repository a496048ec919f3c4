/*
 * Draws a plan-view order drawing of a run of cabinet panels onto a Graphics2D: a dimension frame,
 * bracket marks at segment joints, table-end outlines, the tabletop outline, optional chair icons,
 * and two half-scale lists of upper and lower tabletops with their part names. paintOrderView
 * reads its geometry from the CabinetPanel at index 0 of the list. It calls drawDimensionFrame
 * first because that call measures the frame and returns the scale every later helper uses.
 * Geometry is built in model units and scaled only when drawn: most helpers pre-transform their
 * GeneralPath so strokes keep a device width, while the label helpers and the frame scale the
 * Graphics2D transform and restore it. The static bundle is reloaded on every call, and color,
 * stroke and rendering hints set here stay on the Graphics2D afterwards.
 */
package net.raltaren.system;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 발주 도면 다이어그램 렌더러.
 */
public class OrderDiagramRenderer {

    /**
     * Localized UI strings, reloaded from the "UI" bundle for the caller's locale on every
     * paintOrderView call; being static, it is shared by all callers and holds whichever locale
     * was loaded last.
     */
    static ResourceBundle resources;

    /**
     * A null list returns at once, and a first element that is not a CabinetPanel draws nothing;
     * an empty list reaches get(0) and throws IndexOutOfBoundsException. drawingCount is the
     * target width in device pixels that drawDimensionFrame fits the whole frame into.
     */
    public static void paintOrderView(Graphics2D g, ArrayList rail, Locale locale,
                                       int drawingCount, int drawingMode) {
        // drawingMode 파라미터는 사용하지 않음
        if (rail == null) return;

        // 기존 paintOrderView가 필요로 하는 데이터를 뽑아낸다
        // rail[0] 은 CabinetPanel 여야 함
        Object obj = rail.get(0);
        if (!(obj instanceof CabinetPanel)) return;
        CabinetPanel panel = (CabinetPanel) obj;

        float leftEndPanelWidth = panel.leftEndWidth;
        float rightEndPanelWidth = panel.rightEndWidth;
        int panelCount = panel.panelCount;
        float panelPitch = panel.panelPitch;
        float planDepth = panel.depth; // 판넬 깊이
        float tableWidth = panel.tableWidth; // 테이블 폭 (0이면 싱글)
        float tableWidthHalf = tableWidth / 2;

        // Overall length of the row in model units: both end widths plus one pitch per panel, e.g.
        // 810 + 3 × 1200 + 810 = 5220.
        float panelWidth = leftEndPanelWidth + panelPitch * panelCount + rightEndPanelWidth; // 판넬들의 일렬 폭
        // Fixed device-space origin of the main plan: x is the left end of the row and y its
        // centre line.
        float originX = 40.0f;
        float originY = 420.0f;

        // 보다 예쁜 드로잉 - 안티엘리어싱 적용
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // 판넬의 개별 팍 수 알아내기

        float[] panelPaks = panel.getSegmentLengths();
        // panelPaks holds the lower segment lengths ticked under the plan, dimensionArray the
        // upper ones ticked above it; the end-table offsets below index panelPaks from both ends,
        // so it needs at least three entries at each end.
        float[] dimensionArray = panel.getSegmentBoundaries();

        // 실제 사용할 스케일 비율 구하기
        float finalWidthScale = drawDimensionFrame(g, originX, originY, drawingCount, panelWidth, planDepth, tableWidth, panelPaks, dimensionArray);

        // Dividing the device origin by the scale turns it into model units, so once the helpers
        // multiply by finalWidthScale the shapes land back at (40, 420); e.g. with a scale of 0.1
        // the origin becomes (400, 4200).
        float originXScaled = originX / finalWidthScale; // 팍들의 일렬 라인의 원점 가로 (스케일 자동보정)
        float originYScaled = originY / finalWidthScale; // 팍들의 일렬 라인의 원점 - 상판 앞쪽 선

        // 판넬 끝단의 테이블 - 해당 테이블 길이에 따라서 끝단의 테이블의 폭이 달라집니다.
        // 0. 180파넬이 존재하는지에 따라서 끝단의 테이블 폭을 계산

        int zeroSevenRangeEnd = 0;

        // Number of leading segments the left-end table outline sits past: 3 when the left end
        // panel is 810 wide, else 2, and one fewer when the 0x1000 option is set. Their lengths
        // are summed below to get the outline's x offset from the row start.
        if(panel.leftEndWidth == 810)
            zeroSevenRangeEnd = 3;
        else
            zeroSevenRangeEnd = 2;

        // 0x1000 : 왼쪽 180 판넬 옵션
        boolean leftEnd180 = (panel.options & 0x1000) != 0;

        // Besides the offset, the option also flips the outline's angle from ±135° to ±45°.
        if(leftEnd180)
            zeroSevenRangeEnd--;

        float drawableLeftEndWidth = 0;

        for (int i = 0; i < zeroSevenRangeEnd; i++) {
            drawableLeftEndWidth += panelPaks[i];
        }

        // Two end-table outlines, 381.84 units long, pivoting on the top and bottom table edges
        // (centre line ± half the table width); ±135° sends each arm diagonally left, away from
        // the row, while ±45° with the 0x1000 option sends it diagonally right.
        drawTableEnd(g, finalWidthScale, (originXScaled + drawableLeftEndWidth), originYScaled - tableWidthHalf, 381.84f, leftEnd180 ? -45 : -135);
        drawTableEnd(g, finalWidthScale, (originXScaled + drawableLeftEndWidth), originYScaled + tableWidthHalf, 381.84f, leftEnd180 ? 45 : 135);

        // 우측 끝단 이즈 드로어블 룩.

        float rightEndOrigin = originXScaled + panelWidth;

        int zeroSevenRangeRight = 0;

        // Mirror of the left end: the loop below sums every index above this limit, i.e. the last
        // 3 segments for an 810 right end or the last 2 otherwise, one fewer with the 0x2000
        // option. E.g. with 7 segments and an 810 end the limit is 3 and indices 4, 5 and 6 are
        // summed.
        if(panel.rightEndWidth == 810)
            zeroSevenRangeRight = panelPaks.length-4;
        else
            zeroSevenRangeRight = panelPaks.length-3;

        // 0x2000 : 오른쪽 180 판넬 옵션
        boolean rightEnd180 = (panel.options & 0x2000) != 0;

        if(rightEnd180)
            zeroSevenRangeRight++;

        float drawableRightEndWidth = 0;

        for(int i=panelPaks.length-1;i>zeroSevenRangeRight;i--){
            drawableRightEndWidth += panelPaks[i];
        }

        // Right-end outlines pivot the same summed distance in from the row's right end and point
        // diagonally right (±45°), or left (±135°) with the 0x2000 option.
        drawTableEnd(g, finalWidthScale, (rightEndOrigin - drawableRightEndWidth), originYScaled - tableWidthHalf, 381.84f, rightEnd180 ? -135 : -45);
        drawTableEnd(g, finalWidthScale, (rightEndOrigin - drawableRightEndWidth), originYScaled + tableWidthHalf, 381.84f, rightEnd180 ? 135: 45);

        // 파넬 깊이 쪽 브라켓의 다이어그램 그리기.

        float upperPanel = originXScaled; // Y축 다이어그램 상축 - X축으로 이동함

        // Walks every internal joint of the lower segments: after adding panelPaks[i] the cursor
        // sits on the boundary between segment i and i + 1, so length - 1 bracket marks are drawn
        // and the outer row ends get none.
        for(int i =0;i<panelPaks.length-1;i++){
            upperPanel += panelPaks[i];

            drawBracketLines(g, finalWidthScale, upperPanel , originYScaled, planDepth);

            // 테이블 끝 이즈
            // 팍 마지막을 제외함

            if(!(i < panelPaks.length-2)) continue;

            // Each outline spans the following segment from this joint; the continue above skips
            // the last joint, so neither the first nor the last segment gets one. Without a table
            // width one outline lies on the centre line, otherwise one lies on each table edge.
            if(panel.tableWidth == 0) {
                drawTableEnd(g, finalWidthScale, upperPanel, originYScaled, panelPaks[i + 1], 0);
            }
            else{
                drawTableEnd(g, finalWidthScale, (upperPanel),  originYScaled - tableWidthHalf, panelPaks[i+1], 0);
                drawTableEnd(g, finalWidthScale, (upperPanel),  originYScaled + tableWidthHalf, panelPaks[i+1], 0);
            }

        }

        // Both calls get the device origin (40, 420) rather than the scaled origin because they
        // divide by the scale themselves; the inset outline is drawn first and the full-size grid
        // outline over it.
        drawTabletop(g, finalWidthScale, 40, 420, panelWidth, planDepth, leftEndPanelWidth, rightEndPanelWidth, dimensionArray, false);
        drawTabletopGrid(g, finalWidthScale, 40, 420, panelWidth, planDepth, dimensionArray);

        // 테이블이 있고 0x4000 옵션이 켜진 경우에만 의자 렌더링

        if(tableWidth > 0 && (panel.getOptions() & 0x4000) != 0) {
            // Chairs are drawn only when a table width is set and option 0x4000 is on; null and
            // disabled rail entries are skipped.
            TrussItem[] tr = panel.getRails();

            for (int k = 0; k < tr.length; k++) {
                if (tr[k] != null) {
                    if (tr[k].enabled) {

                        // Rail items with a connection are drawn turned 90° about their own
                        // centre; the others stay unrotated.
                        float nc = 0;

                        if(tr[k].connection == null) {
                            // non connectable
                            nc = 0;
                        }
                        else{
                            // connectable
                            nc = 90;
                        }

                        // position.z is measured from the middle of the row, so the icon's left
                        // edge is the row centre plus z minus half the item width, which centres
                        // the chair on z; it sits on the row's centre line.
                        drawChairIcon(g, finalWidthScale, (originXScaled + panelWidth / 2) + tr[k].position.z - tr[k].width / 2, originYScaled,  tr[k].width, tr[k].depth, nc);

                    }
                }
            }
        }

        // 하판 상판 아이템 다이어그램
        // 각각에 스케일을 더 줄인다.

        resources = ResourceBundle.getBundle("UI", locale);

        // Headings use a 9-point font in device space, since drawDimensionFrame has already
        // restored the caller's transform. A missing key only drops its heading; a missing bundle
        // from getBundle above is not caught.
        g.setFont(new Font("SansSerif", Font.PLAIN, 9));

        // 상판 목록 도면
        try { g.drawString(resources.getString("order.view.upperTabletops"), 40, 600); } catch (MissingResourceException _mrexc) { }

        // The upper-tabletop list reuses the grid outline at half the main scale, 230 device
        // pixels below the main plan, with Keycap names written inside it.
        drawTabletopGrid(g, (float)(finalWidthScale/2), 40, 650, panelWidth, planDepth, dimensionArray);
        drawTopLabels(g, (float)(finalWidthScale/2), panel, 40, 650, panelWidth, planDepth);

        // 하판 목록 도면 오리진

        float originTableTop = (panelWidth + 2400) * (float)(finalWidthScale/2);
        // The lower list starts right of the upper one: the row length plus a 2400-unit gap,
        // converted to device pixels at the half scale; e.g. a 5220 row at scale 0.1 gives (5220 +
        // 2400) × 0.05 = 381 px.
        try { g.drawString(resources.getString("order.view.lowerTabletops"), originTableTop, 600); } catch (MissingResourceException _mrexc) { }

        // Lower tabletops use the inset outline with its grid, labelled with LowerTabletop names.
        drawTabletop(g, (float)(finalWidthScale/2), originTableTop, 650, panelWidth, planDepth, leftEndPanelWidth, rightEndPanelWidth, dimensionArray, true);
        drawBottomLabels(g, (float)(finalWidthScale/2), panel, originTableTop, 650, panelWidth, planDepth);

    }

    /**
     * 철재 테이블 의자 아이콘 그리기 함수
     *
     * @param g g
     * @param s scale
     * @param oX oX
     * @param oY oY
     * @param width width
     * @param depth depth
     * @param nc 회전 각도(도)
     */
    private static void drawChairIcon(Graphics2D g, float s, float oX, float oY, float width, float depth, float nc) {
        // 셰입 그리기 전에 스케일 트랜스폼
        AffineTransform beforeDrawScaling = new AffineTransform();
        // The scale acts on each point after the rotation below, so the angle and pivot are in
        // model units; transforming the shape rather than the Graphics2D keeps the 0.3 stroke at
        // device width.
        beforeDrawScaling.scale(s,s);

        // The pivot is the chair's centre (oX + width/2, oY), so a 90° turn keeps the icon centred
        // on the same point.
        if(nc != 0){
            // 테이블에서 Y축으로 쑥
            beforeDrawScaling.rotate((nc * Math.PI) / 180, oX + width/2, oY);
        }

        // Corner radius 12 with Bezier control points halfway (6) along each corner; the outline
        // spans oX to oX + width and depth/2 above and below oY.
        float roundBend = 12f;
        float quadBend = roundBend / 2;
        float depthHalf = depth / 2;

        GeneralPath chair = new GeneralPath();
        chair.moveTo(oX, oY-(depthHalf - roundBend)); // 왼쪽선 의자 - 좌
        chair.curveTo(oX, oY-(depthHalf - quadBend), oX + quadBend, (oY-depthHalf), oX + roundBend, oY-depthHalf);
        chair.lineTo(oX + width - roundBend, oY-depthHalf); // 상판
        chair.curveTo(oX + (width - quadBend), oY-depthHalf, (oX + width), oY-(depthHalf - quadBend), (oX + width), oY-(depthHalf - roundBend));
        chair.lineTo(oX + width, oY+(depthHalf - roundBend)); // 하판
        chair.curveTo((oX + width), oY + (depthHalf - quadBend), oX + (width - quadBend), oY + depthHalf, oX + width - roundBend, oY + depthHalf);
        chair.lineTo(oX+roundBend, oY + depthHalf);
        chair.curveTo(oX+quadBend, oY + depthHalf, oX, oY + (depthHalf-quadBend), oX, oY + (depthHalf-roundBend));
        chair.closePath();

        // 오리진 포인트에서 스케일하여 생성
        Shape chairShape = beforeDrawScaling.createTransformedShape(chair);
        // White fill first hides the lines already drawn beneath, then a thin black outline goes
        // on top.
        g.setColor(Color.white);
        g.fill(chairShape);

        g.setColor(Color.black);
        g.setStroke(new BasicStroke(0.3f));
        g.draw(chairShape);

        // Two solid slabs, 25 wide and 80 tall (±40 about oY) and rounded only on their inner
        // corners, sit flush against the left and right edges; they are filled with the black
        // still set above.
        float wW = 40;
        float wH = 25;

        GeneralPath chairWood1 = new GeneralPath(); // 왼쪽 상판 - 우
        chairWood1.moveTo(oX, oY-wW);
        chairWood1.lineTo(oX + wH - roundBend, oY-wW);
        chairWood1.curveTo(oX + (wH - quadBend), oY-wW, oX + wH, oY-(wW - quadBend), oX + wH, oY-(wW - roundBend));
        chairWood1.lineTo(oX + wH, oY+(wW - roundBend)); // 하판
        chairWood1.curveTo((oX + wH), oY + (wW - quadBend), oX + (wH - quadBend), oY + wW, (oX + wH - roundBend), oY + wW);
        chairWood1.lineTo(oX, oY+wW);
        chairWood1.closePath();

        g.fill(beforeDrawScaling.createTransformedShape(chairWood1));

        // x of the right edge; the second slab mirrors the first from here.
        float wTargetX = oX+width;

        GeneralPath chairWood2 = new GeneralPath(); // 오른쪽 상판 - 좌
        chairWood2.moveTo(wTargetX, oY+wW);
        chairWood2.lineTo(wTargetX - (wH - roundBend), oY+wW);
        chairWood2.curveTo(wTargetX - (wH - quadBend), oY+wW, (wTargetX - wH), oY+(wW - quadBend), (wTargetX - wH), oY+(wW - roundBend));

        chairWood2.lineTo(wTargetX - wH, oY-(wW - roundBend)); // 하판

        chairWood2.curveTo(wTargetX-wH, oY-(wW - quadBend), wTargetX - (wH - quadBend), oY - wW, wTargetX - (wH - roundBend), oY-wW);

        chairWood2.lineTo(wTargetX, oY-wW);
        chairWood2.closePath();

        g.fill(beforeDrawScaling.createTransformedShape(chairWood2));

    }

    /**
     * Draws a bracket mark at one joint: two verticals 40 units apart centred on the joint, each
     * dZmap long, joined by crossbars 5 units in from each end. originXScaled is the joint's x in
     * model units and the whole mark is scaled by scaledResult.
     */
    private static void drawBracketLines(Graphics2D g2d, float scaledResult, float originXScaled, float originYScaled, float planDepth) {

        // 일렬 라인을 포함한 2중 캐비닛.
        float dZmap = 0;

        // Bracket length steps with panel depth: under 1080 it is 660, under 1260 it is 930,
        // otherwise depth minus 270; e.g. depth 1500 gives 1230, drawn ±615 about the centre line.
        if(planDepth < 1080f)
            dZmap = 330 * 2;
        else if(planDepth < 1260f)
            dZmap = 620 * 1.5f;
        else
            dZmap = planDepth - 270;

        GeneralPath dimensionLines = new GeneralPath();

        // dimensionLines

        dimensionLines.append((new Line2D.Float(originXScaled + (-20), originYScaled + (-(dZmap/2)), originXScaled + (-20), originYScaled + (dZmap/2))), false);
        dimensionLines.append((new Line2D.Float(originXScaled + (20), originYScaled + (-(dZmap/2)), originXScaled + (20), originYScaled + (dZmap/2))), false);

        dimensionLines.append((new Line2D.Float(originXScaled + (-20), originYScaled + (-((dZmap/2)-5f)), originXScaled + (20), originYScaled + (-((dZmap/2)-5f)))), false);
        dimensionLines.append((new Line2D.Float(originXScaled + (-20), originYScaled + ((dZmap/2)-5f), originXScaled + (20), originYScaled + ((dZmap/2)-5f))), false);

        // Pre-transforming by the scale keeps the 0.5 stroke at device width while shrinking the
        // geometry.
        AffineTransform beforeDrawScaling = new AffineTransform();
        beforeDrawScaling.scale(scaledResult,scaledResult);

        Shape dimensionLinesShape = beforeDrawScaling.createTransformedShape(dimensionLines);
        g2d.setStroke(new BasicStroke(0.5f));;
        g2d.setColor(new Color(0.5f, 0.5f, 0.5f, 0.8f));
        g2d.draw(dimensionLinesShape);
    }

    /**
     * 테이블 끝단 퀵-렌더러 - 빠른 디자인-코딩을 위한 일렬 표현방식.
     *
     * @param g Graphics2D g, 드로어블 객체
     * @param s scale
     * @param oX Origin X
     * @param oY Origin Y
     * @param width width, 테이블 깊이 기준
     * @param rotateFocus 회전 각도(도), 오리진 포인트 기준으로 회전합니다.
     */
    private static void drawTableEnd(Graphics2D g, float s, float oX, float oY, float width, float rotateFocus) {

        // Bone-shaped outline lying along +x from oX to oX + width: a body 20 units tall (±10)
        // widening into 30-unit-tall rounded heads that overhang 15 units past each end, with the
        // shoulders ending 40 units in.
        GeneralPath tableEnd = new GeneralPath();
        tableEnd.moveTo( oX + width - 40, (oY - 10));
        tableEnd.curveTo(oX + width - 30, (oY - 10), oX + width - 15, (oY - 15), oX + width - 15, (oY - 15));
        tableEnd.lineTo( oX + width + 5, (oY - 15));

        tableEnd.curveTo(oX + width + 10, (oY-15), oX + width + 15, (oY - 10), oX + width + 15, (oY-5));
        tableEnd.lineTo( oX + width + 15, (oY+5));

        tableEnd.curveTo(oX + width + 15, (oY + 10), oX + width +10, (oY + 15), oX + width + 5, (oY + 15));
        tableEnd.lineTo( oX + width - 15, (oY + 15));

        tableEnd.curveTo(oX + width -30, (oY+10), oX + width -40, (oY+10), oX + width -40, (oY+10));
        tableEnd.lineTo(oX + 40, (oY+10));
        tableEnd.curveTo(oX + 30, (oY+10), oX + 15, (oY+15), oX + 15, (oY+15));
        tableEnd.lineTo( oX - 5, (oY + 15));

        tableEnd.curveTo( oX-10, (oY + 15), oX - 15, (oY + 10), oX-15, (oY+5));
        tableEnd.lineTo(oX-15, oY-5);

        tableEnd.curveTo( oX - 15, (oY - 10), oX - 10, (oY - 15), oX - 5, (oY - 15) );
        tableEnd.lineTo(oX + 15, (oY-15));
        tableEnd.curveTo( oX + 30, (oY-10), oX + 40, (oY-10), oX + 40, (oY-10));
        tableEnd.closePath();

        // 오리진 포인트에서 스케일하여 생성
        AffineTransform beforeDrawScaling = new AffineTransform();
        // The scale acts after the rotation, so the shape turns about (oX, oY) in model units; an
        // angle of zero skips the rotation.
        beforeDrawScaling.scale(s,s);
        // 판넬 원점 회전
        if(rotateFocus != 0)
            beforeDrawScaling.rotate((rotateFocus * Math.PI) / 180, oX, oY);

        // The pre-transformed shape keeps the 0.3 stroke at device width; grey at 80% opacity.
        Shape tableEndShape = beforeDrawScaling.createTransformedShape(tableEnd);
        g.setStroke(new BasicStroke(0.3f));
        g.setColor(new Color(0.5f, 0.5f, 0.5f, 0.8f));
        g.draw(tableEndShape);

    }

    /**
     * Writes the name of each Keycap found among the children of SeriesDrawingGenerator children
     * of the panel's child group; unnamed parts are skipped and other child types at either level
     * are ignored.
     */
    private static void drawTopLabels(Graphics2D g2d, float s, CabinetPanel p, float originXScaled, float originYScaled, float panelWidth, float planDepth) {

        // The incoming origin is in device pixels; dividing by s gives model units to match the
        // transform scaled by s below.
        originXScaled /= s;
        originYScaled /= s;

        // Row centre; part positions are offsets from it, with position.z along the row and
        // position.x across it.
        float xResult = originXScaled + (panelWidth/2);

        // Transform and font are saved here and restored at the end; the black color is left set.
        AffineTransform defaultAT = g2d.getTransform();
        Font defaultFont = g2d.getFont();

        AffineTransform at = new AffineTransform(defaultAT);
        at.scale(s, s);

        g2d.setTransform(at);

        // 128 model units, so at a half scale of 0.05 the text ends up about 6.4 px tall.
        float f = 128f; // font size
        g2d.setFont(new Font("SansSerif", Font.PLAIN, (int)f));

        FontMetrics fm = g2d.getFontMetrics();
        g2d.setColor(Color.black);

        Enumeration enu = p.childGroup.getAllChildren();

        while(enu.hasMoreElements()){
            SceneElement childElement = (SceneElement)enu.nextElement();

            if(childElement instanceof SeriesDrawingGenerator){
                Enumeration minE = childElement.childGroup.getAllChildren();

                while(minE.hasMoreElements()){
                    SceneElement minorElement = (SceneElement) minE.nextElement();
                    if(minorElement instanceof Keycap){
                        String label = minorElement.getName();

                        if(label == null) continue;

                        // Each label is centred horizontally on the part's z offset, with its
                        // baseline at the part's x offset from the centre line.
                        int lw = fm.stringWidth(label);
                        g2d.drawString(label, xResult + minorElement.position.z - ((float)lw / 2), originYScaled + (minorElement.position.x));
                    }

                }
            }
        }

        g2d.setTransform(defaultAT);
        g2d.setFont(defaultFont);
    }

    /**
     * Same walk as drawTopLabels, but it writes LowerTabletop names for the lower-tabletop list.
     */
    private static void drawBottomLabels(Graphics2D g2d, float s, CabinetPanel p, float originXScaled, float originYScaled, float panelWidth, float planDepth) {

        originXScaled /= s;
        originYScaled /= s;

        float xResult = originXScaled + (panelWidth/2);

        AffineTransform defaultAT = g2d.getTransform();
        Font defaultFont = g2d.getFont();

        AffineTransform at = new AffineTransform(defaultAT);
        at.scale(s, s);

        g2d.setTransform(at);

        float f = 128f; // font size
        g2d.setFont(new Font("SansSerif", Font.PLAIN, (int)f));

        FontMetrics fm = g2d.getFontMetrics();
        g2d.setColor(Color.black);

        Enumeration enu = p.childGroup.getAllChildren();

        while(enu.hasMoreElements()){
            SceneElement childElement = (SceneElement)enu.nextElement();

            if(childElement instanceof SeriesDrawingGenerator){
                Enumeration minE = childElement.childGroup.getAllChildren();

                while(minE.hasMoreElements()){
                    SceneElement minorElement = (SceneElement) minE.nextElement();
                    if(minorElement instanceof LowerTabletop){
                        String label = minorElement.getName();

                        if(label == null) continue;

                        int lw = fm.stringWidth(label);
                        g2d.drawString(label, xResult + minorElement.position.z - ((float)lw / 2), originYScaled + (minorElement.position.x));
                    }

                }
            }
        }

        g2d.setTransform(defaultAT);
        g2d.setFont(defaultFont);
    }

    /**
     * Full-length top outline of the row: a rectangle panelWidth by planDepth centred on the
     * origin's y with 90-unit rounded corners, plus segment lines. The origin arrives in device
     * pixels and is divided by s here.
     */
    private static void drawTabletopGrid(Graphics2D g2d, float s, float originXScaled, float originYScaled, float panelWidth, float planDepth, float[] dimensionArray) {

        // 실제 상판보기 사이즈 맵핑
        originXScaled /= s;
        originYScaled /= s;

        float corner = 90f;
        float cornerHalf = corner / 2;
        float depthHalf = planDepth / 2;

        GeneralPath tableTopBound = new GeneralPath();

        // 상판 영역 - 모서리형 사각형 드로잉
        tableTopBound.moveTo(originXScaled, originYScaled - (depthHalf - corner));
        tableTopBound.curveTo(originXScaled, originYScaled - (depthHalf - cornerHalf), originXScaled + cornerHalf, originYScaled - depthHalf, originXScaled + corner, originYScaled - depthHalf);
        tableTopBound.lineTo(originXScaled + panelWidth - corner, originYScaled - depthHalf); // 왼쪽 상판
        tableTopBound.curveTo(originXScaled + (panelWidth - cornerHalf), originYScaled - depthHalf, originXScaled + panelWidth, originYScaled - (depthHalf - cornerHalf), originXScaled + panelWidth, originYScaled - (depthHalf - corner));
        tableTopBound.lineTo(originXScaled + panelWidth, originYScaled + (depthHalf - corner)); // 오른쪽 판넬
        tableTopBound.curveTo(originXScaled + panelWidth, originYScaled + (depthHalf - cornerHalf), originXScaled + (panelWidth - cornerHalf), originYScaled + depthHalf, originXScaled + panelWidth - corner, originYScaled + depthHalf);
        tableTopBound.lineTo(originXScaled + corner, originYScaled + depthHalf);
        tableTopBound.curveTo(originXScaled + cornerHalf, originYScaled + depthHalf, originXScaled, originYScaled + (depthHalf - cornerHalf), originXScaled, originYScaled + (depthHalf - corner));
        tableTopBound.closePath();

        // Only tops deeper than 1440 get a centre line along the row, drawn segment by segment,
        // and an end segment exactly 810 long is left without it; e.g. for segments {810, 1200,
        // 810} only the middle 1200 gets a line.
        if(depthHalf > 720f) {
            // 상판 영역의 가로 선 긋기

            float dBarHorizon = originXScaled; // 초기값

            for (int i = 0; i < dimensionArray.length; i++) {

                boolean onetwoten = dimensionArray[i] == 810;
                boolean headnail = (i == 0 | i == dimensionArray.length - 1);
                if(!(onetwoten && headnail))
                    tableTopBound.append((new Line2D.Float(dBarHorizon, originYScaled, (dBarHorizon + dimensionArray[i]), originYScaled)), false);

                dBarHorizon += dimensionArray[i];
            }
        }

        // 상판 영역의 세로 선 긋기
        float dBarWidth = originXScaled; // 초기값

        // A cross line at every internal boundary, spanning the full depth; the two outer ends are
        // closed by the outline itself.
        for(int i = 0; i < dimensionArray.length-1; i++ ){

            dBarWidth += dimensionArray[i];

            // 상판 영역의 세로 크로스 바 만들기
            tableTopBound.append((new Line2D.Float(dBarWidth, originYScaled-(depthHalf), dBarWidth, originYScaled + (depthHalf))), false);
        }

        // The finished path is scaled, not the Graphics2D, so the 0.5 stroke stays at device
        // width.
        AffineTransform beforeDrawScaling = new AffineTransform();
        beforeDrawScaling.scale(s,s);

        Shape tableTopBoundShape = beforeDrawScaling.createTransformedShape(tableTopBound);
        g2d.setStroke(new BasicStroke(0.5f));
        g2d.setColor(Color.black);
        g2d.draw(tableTopBoundShape);
    }


    /**
     * Inset tabletop outline with 45-unit fillets; with grid set it also gets the centre and cross
     * lines of drawTabletopGrid, trimmed to the insets. The origin arrives in device pixels.
     */
    private static void drawTabletop(Graphics2D g2d, float s, float originXScaled, float originYScaled, float panelWidth, float planDepth, float leftEndPanelWidth, float rightEndPanelWidth, float[] dimensionArray, boolean grid) {

        // 실제 상판보기 사이즈 맵핑

        float d = planDepth;
        // Drawn depth steps with panel depth: under 1080 it is 720, under 1260 it is 990,
        // otherwise depth minus 180; e.g. 1500 gives 1320.
        if(d < 1080f) d = 720f;
        else if(d < 1260f) d = 990f;
        else d = planDepth - 180;

        float lE = 0;
        float rE = 0;

        // Each end is inset 90 units when its end panel is wider than 180, otherwise 30.
        if(leftEndPanelWidth > 180f) lE = 90;
        else lE = 30;

        if(rightEndPanelWidth > 180f) rE = 90;
        else rE = 30;

        float f = 45f; // fillet

        float ff = f / 2;
        float zd = d/2;

        originXScaled /= s;
        originYScaled /= s;

        // Start shifts by the left inset and the length loses both insets; e.g. a 5220 row with
        // two 810 ends starts 90 in and runs 5040.
        originXScaled += lE;

        panelWidth -= (lE + rE); // 양 끝 여백을 제외한 길이

        GeneralPath gsContour = new GeneralPath();
        gsContour.moveTo(originXScaled, (originYScaled-(zd - f)));

        gsContour.curveTo(originXScaled, (originYScaled-(zd - ff)), (originXScaled + ff), (originYScaled-zd), (originXScaled + f) , (originYScaled - zd));
        gsContour.lineTo((originXScaled + panelWidth - f), (originYScaled-zd)); // 왼쪽 판넬

        gsContour.curveTo((originXScaled + (panelWidth - ff)), (originYScaled-zd), (originXScaled + panelWidth), (originYScaled-(zd-ff)), (originXScaled + panelWidth), (originYScaled-(zd - f)));
        gsContour.lineTo((originXScaled + panelWidth), ((originYScaled)+(zd - f)));  // 오른쪽 판넬

        gsContour.curveTo((originXScaled + panelWidth), ((originYScaled)+(zd - ff)), (originXScaled + (panelWidth - ff)), ((originYScaled)+(zd)), ((originXScaled + panelWidth)-f), (originYScaled + zd));
        gsContour.lineTo((originXScaled + f), (originYScaled+zd));
        gsContour.curveTo((originXScaled + ff), ((originYScaled)+(zd)), (originXScaled), ((originYScaled)+(zd - ff)), (originXScaled), ((originYScaled)+(zd - f)));

        gsContour.closePath();

        if(grid) {
            // 격자 상판 그리기

            // 상판 영역의 가로 선 긋기
            if(zd > 360f) {
                // Counting starts from the untrimmed row start so boundaries line up with
                // dimensionArray; the first segment's line is then moved in by lE and the last
                // one's end pulled back by rE to match the outline. The centre line appears only
                // when zd > 360, i.e. depth 1080 or more, and 810 end segments are skipped as in
                // drawTabletopGrid.
                float dBarHorizon = originXScaled - lE; // 초기값, 왼쪽 패널 고려하여 시작 부분 계산

                for (int i = 0; i < dimensionArray.length; i++) {
                    boolean onetwoten = dimensionArray[i] == 810;
                    boolean headnail = (i == 0 | i == dimensionArray.length - 1);

                    if (!(onetwoten && headnail)) {
                        gsContour.append((new Line2D.Float(i == 0 ? dBarHorizon + lE : dBarHorizon, originYScaled, i == dimensionArray.length - 1 ? dBarHorizon + dimensionArray[i] - rE : dBarHorizon + dimensionArray[i], originYScaled)), false);
                    }
                    dBarHorizon += dimensionArray[i];

                }
            }

            // 상판 영역의 세로 선 긋기
            float dBarWidth = originXScaled - lE; // 초기값, 왼쪽 패널 고려하여 시작 부분 계산

            // Cross lines at internal boundaries, measured from the untrimmed start and spanning
            // only the drawn depth zd.
            for (int i = 0; i < dimensionArray.length - 1; i++) {

                dBarWidth += dimensionArray[i];

                // 상판 영역의 세로 크로스 바 만들기
                gsContour.append((new Line2D.Float(dBarWidth, originYScaled - (zd), dBarWidth, originYScaled + (zd))), false);
            }
        }

        // 오리진 포인트에서 스케일하여 생성
        AffineTransform beforeDrawScaling = new AffineTransform();
        beforeDrawScaling.scale(s,s);

        Shape tabletopShape = beforeDrawScaling.createTransformedShape(gsContour);
        g2d.setStroke(new BasicStroke(0.2f));
        // The plain outline keeps a 0.2 dark grey stroke; the grid version replaces it with 0.5
        // black.
        if(grid) {
            g2d.setStroke(new BasicStroke(0.5f));
            g2d.setColor(Color.black);
        }
        else g2d.setColor(new Color(0.3f, 0.3f, 0.3f));

        g2d.draw(tabletopShape);

    }

    /**
     * 파넬 상판 치수 프레임 자동 드로어
     *
     * @param g2d 그래픽스
     * @param originXScaled 뷰 오리진 X
     * @param originYScaled 뷰 오리진 Y
     * @param stackViewWidth 도면을 맞출 가용 폭 (스케일 계산용)
     * @param panelWidth width
     * @param planDepth depth
     * @param tableWidth 테이블 폭
     * @param panelPaks 하부 치수 배열
     * @param dimensionArray 상부 치수 배열
     * @return 적용된 도면 스케일 (최대 0.1)
     */
    private static float drawDimensionFrame(Graphics2D g2d, float originXScaled, float originYScaled, float stackViewWidth, float panelWidth, float planDepth,
                                            float tableWidth, float[] panelPaks, float[] dimensionArray) {

        // The caller's transform and font are restored before returning, so later helpers start
        // from device space.
        AffineTransform defaultAT = g2d.getTransform();
        Font defaultFont = g2d.getFont();

        // The frame is built in model units around (0, 0) at the row's left end on its centre
        // line: ticks run outward from the top edge (-pD) and bottom edge (pD), and baselines sit
        // dPE beyond them.
        float pD = planDepth / 2;

        GeneralPath outerDimensionFrame = new GeneralPath();
        // 치수 틱 크기 (글꼴 크기 겸용)
        int dTS = 64;

        // dBarLines is a running x cursor reused by each pass below.
        float dBarLines = 0;
        // 치수선 간격
        int dPE = 300;

        // 상,하 치수 기준선
        outerDimensionFrame.append((new Line2D.Float(dBarLines - dTS, -pD - dPE, dBarLines + panelWidth + dTS, -pD - dPE)), false);
        // Top baseline at -pD - 300, bottom one at pD + 364, each overhanging the row by one tick
        // size at both ends.
        outerDimensionFrame.append((new Line2D.Float(dBarLines - dTS, pD + dPE + dTS, dBarLines + panelWidth + dTS, pD + dPE + dTS)), false);

        // 상부 치수 눈금
        for(int i = 0; i< dimensionArray.length; i++){
            // One tick at the start of every upper segment, rising 364 above the top edge; the
            // line after the loop closes the last segment.
            outerDimensionFrame.append((new Line2D.Float(dBarLines, -pD, dBarLines, -pD-(dPE+dTS))), false);
            dBarLines += dimensionArray[i];
        }

        // 끝판 라인 막음
        outerDimensionFrame.append((new Line2D.Float(dBarLines, -pD, dBarLines, -pD-(dPE+dTS))), false);

        dBarLines = 0;

        // 하부 치수 눈금
        for (float panelPak : panelPaks) {
            // Lower ticks reach one tick size further (428) so they cross the bottom baseline,
            // which sits 64 further out than the top one.
            outerDimensionFrame.append((new Line2D.Float(dBarLines, pD, dBarLines, pD + (dPE + dTS + dTS))), false);
            dBarLines += panelPak;
        }
        // 끝판 라인 닫아줌
        outerDimensionFrame.append((new Line2D.Float(dBarLines, pD, dBarLines, pD+(dPE+dTS+dTS))), false);

        // Right-hand dimensions start at the row's end.
        dBarLines = panelWidth;

        // 회의용 테이블 embed 여부

        if(tableWidth > 0){
            // 테이블 폭 치수선
            float tableWidthHalf = tableWidth / 2;
            outerDimensionFrame.append((new Line2D.Float(dBarLines, -tableWidthHalf, dBarLines + dPE + dTS, -tableWidthHalf)), false);
            outerDimensionFrame.append((new Line2D.Float(dBarLines, tableWidthHalf, dBarLines + dPE + dTS, tableWidthHalf)), false);
            outerDimensionFrame.append((new Line2D.Float(dBarLines + dPE, -tableWidthHalf - dTS, dBarLines + dPE, tableWidthHalf + dTS)), false);

            dPE+= 300;
        }

        // 판넬 깊이 치수선
        outerDimensionFrame.append((new Line2D.Float(dBarLines, -pD, dBarLines + dPE + dTS, -pD)), false);
        outerDimensionFrame.append((new Line2D.Float(dBarLines, pD, dBarLines + dPE + dTS, pD)), false);
        outerDimensionFrame.append((new Line2D.Float(dBarLines + dPE, -pD - dTS, dBarLines + dPE, pD + dTS)), false);

        // The scale fits the frame's integer bounding width plus a 600-unit margin into
        // stackViewWidth, capped at 0.1; e.g. a 5220 row, depth 1200, no table spans -64 to 5584,
        // so a 600 px target gives 600 / 6248 ≈ 0.096.
        float ds = stackViewWidth / (outerDimensionFrame.getBounds().width + 600);

        if(ds > 0.1f){
            ds = 0.1f; // 스케일 0.1 - 1/10 크기맵
        }

        g2d.setColor(Color.black);

        // 임의의 스케일로 변환하여 도면 그리기
        AffineTransform at = new AffineTransform(defaultAT);
        at.scale(ds, ds);

        // From here the Graphics2D works in model units, so the 0.1-unit stroke below renders far
        // thinner than a device pixel; the translate then moves the device origin into model
        // units.
        g2d.setTransform(at);

        AffineTransform outerDimensionFrameST = new AffineTransform();
        Shape dimensionShape = outerDimensionFrameST.createTransformedShape(outerDimensionFrame);

        g2d.setStroke(new BasicStroke(0.1f));

        // 스케일 원점 재배치
        g2d.translate((int)(originXScaled / ds), (int)(originYScaled / ds));

        g2d.draw(dimensionShape);

        g2d.setFont(new Font("SansSerif", Font.PLAIN, dTS));
        FontMetrics fm = g2d.getFontMetrics();

        // 상부 치수 텍스트
        dBarLines = 0;
        // dPE is reset because the table branch above may have raised it to 600.
        dPE = 300;

        for(int i = 0; i< dimensionArray.length; i++){

            // Labels truncate to whole numbers, so 1199.6 shows as 1199.
            String label = (new Integer((int)(dimensionArray[i]))).toString();
            int labelWidth = fm.stringWidth(label);

            // Each upper label is centred over its segment with its baseline 364 above the top
            // edge, just beyond the tick baseline.
            g2d.drawString(label, dBarLines + (dimensionArray[i] - labelWidth) / 2, -pD - (dPE + dTS));

            dBarLines += dimensionArray[i];
        }

        dBarLines = 0;

        // 하부 치수 텍스트
        for(int i = 0; i< panelPaks.length; i++){

            String label = (new Integer((int)(panelPaks[i]))).toString();
            int labelWidth = fm.stringWidth(label);

            // Lower labels are centred the same way with their baselines at pD + 300, in the gap
            // before the bottom baseline at pD + 364.
            g2d.drawString(label, dBarLines + (panelPaks[i] - labelWidth) / 2, pD + dPE);
            dBarLines += panelPaks[i];
        }

        // 테이블 폭 치수
        dBarLines = panelWidth;

        if(tableWidth > 0){
            String tableWidthN = new Integer((int)(tableWidth)).toString();
            int fDimForTableDepth = fm.stringWidth(tableWidthN);

            AffineTransform at2 = new AffineTransform(at);
            // at holds only the scale, not the translate applied to the Graphics2D, so the pivot
            // adds the origin back explicitly; it is the midpoint of the vertical dimension line.
            at2.rotate(-Math.PI / 2, dBarLines + dPE + originXScaled / ds, originYScaled / ds);
            g2d.setTransform(at2);
            // After the -90° turn the text reads bottom to top, centred on that midpoint with its
            // baseline one tick size left of the line.
            g2d.drawString(tableWidthN, dBarLines + dPE - fDimForTableDepth / 2.0f + originXScaled / ds, originYScaled / ds - dTS);

            g2d.setTransform(at);
            dPE+= 300;
        }

        // 판넬 깊이 치수
        String planDepthN = new Integer((int)(planDepth)).toString();
        int fDimForPlanDepth = fm.stringWidth(planDepthN);

        AffineTransform at2 = new AffineTransform(at);
        // The depth label uses the same rotation at the current dPE: 300 normally, or 600 when a
        // table width was drawn.
        at2.rotate(-Math.PI / 2, dBarLines + dPE + originXScaled / ds, originYScaled / ds);
        g2d.setTransform(at2);
        g2d.drawString(planDepthN, dBarLines + dPE - fDimForPlanDepth / 2.0f + originXScaled / ds, originYScaled / ds - dTS);
        g2d.setTransform(at);

        // affine matrix restoration
        g2d.setTransform(defaultAT);
        g2d.setFont(defaultFont);

        g2d.translate(0, 0);

        // paintOrderView divides its origins by this scale and passes it to every later helper.
        return ds;
    }

    private static void drawTableEndDetail(Graphics2D g, float s, float oX, float oY, float width, float rotateFocus) {}
}
