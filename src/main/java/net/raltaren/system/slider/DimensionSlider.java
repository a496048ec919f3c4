/*
 * A panel of scrollable rows of dimension options. A click on an option sends a command through
 * AppearanceFactory.applyFaceCommand, and pressing the already selected option starts a drag.
 * During the drag, handleHover moves thumbX by the pointer's change in x, clamps it to the row and
 * starts edge scrolling at either end. On release, the thumb centre is hit-tested as a click and
 * sends a message prefixed W_, H_ or D_. Both handlers find the section by walking rows top to
 * bottom and subtracting each height. updateSliders and selectDimensions3 assume at least three
 * sections.
 */
package net.raltaren.system.slider;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.MissingResourceException;

import net.raltaren.system.AppearanceFactory;

public class DimensionSlider extends BasePanel implements ImageObserver
{
	// ツマミの表示位置
	int thumbY = 0;

	// ツマミのドラッグ位置
	int thumbX = 0;

	// 未使用
	int spareC = 0;

	// 未使用
	int spareD = 0;

	// 直前のポインタの X 座標
	int lastX = 0;

	// ドラッグ対象のスライダーのインデックス
	int pressedIndex = -1;

	// 最大側の端でスクロールを指示したか
	boolean atMinEdge = false;

	// 最小側の端でスクロールを指示したか
	boolean atMaxEdge = false;

	/**
	* 寸法スライダーパネルを生成する.
	* @param p 表示位置
	**/
	public DimensionSlider(Point p)
	{
		super(p);

		// If the resource key is missing, the title inherited from BasePanel stays.
		try
		{
			title = strings.getString("SLIDER.DIM.TITLE");
		}
		catch (MissingResourceException e)
		{
		}
	}

	/**
	 * Every section is a ScrollList, and the casts in the drag and scroll code rely on that.
	 */
	protected ScrollList createItem(String key)
	{
		return new ScrollList(this, key);
	}

	@Override
	public void onExpandChanged()
	{
		// Only expanding refreshes the slider function; collapsing does nothing here.
		if (expanded)
		{
			AppearanceFactory.refreshSliderFunction();
		}
	}

	/**
	* セクションを設定する.
	* @param keys セクションのキー
	* @param vals メッセージの接頭辞
	* @param texts ラベルのリソースキー
	*/
	@Override
	public void setSectionsWithValues(String[] keys, String[] vals, String[] texts)
	{
		// keys, vals and texts are indexed together, so vals and texts need at least keys.length
		// entries.
		imageDirty = false;

		this.sectionKeys = keys;
		valueOptions = vals;
		valueTexts = texts;
		this.sections = new ScrollList[keys.length];

		for (int i = 0; i < keys.length; ++i)
		{
			sections[i] = createItem(keys[i]);

			String displayText = texts[i];

			try
			{
				// Looks up "SLIDER.DIM."+texts[i]; a missing key leaves the raw texts[i] as the
				// label.
				displayText = strings.getString("SLIDER.DIM." + displayText);
			}
			catch (MissingResourceException e)
			{
			}

			sections[i].label = displayText;
		}
	}

	/**
	 * 寸法の選択を復元する
	 * @param w 幅
	 * @param h 高さ
	 * @param d 奥行
	 */
	public void selectDimensions3(float w, float h, float d)
	{
		// A float prints as e.g. "1.0", which is trimmed to "1", while 1.5 stays "1.5".
		String[] texts = { new String("" + w), new String("" + h), new String("" + d) };

		for (int i = 0; i < texts.length; ++i)
		{
			if (texts[i].endsWith(".0"))
			{
				texts[i] = texts[i].substring(0, texts[i].length() - 2);
			}

			for (int j = 0; j < this.sections[i].buttons.length; ++j)
			{
				// Compares the part after the last '*', e.g. "W*1.5" yields "1.5". Text without
				// '*' is compared whole. Only the first match is selected, and no match leaves the
				// row unchanged.
				if (sections[i].buttons[j].text.substring(sections[i].buttons[j].text.lastIndexOf('*') + 1, sections[i].buttons[j].text.length()).equals(texts[i]))
				{
					sections[i].buttons[j].setSelected(true);
					break;
				}
			}
		}

		updateSliders(false);
	}

	/**
	 * 6 つの値で各セクションの選択を復元する
	 */
	public void selectDimensions6(float w0, float h0, float d0, float w1, float h1, float d1)
	{
		// The loop runs over sections.length, so more than six sections would overrun texts. Fewer
		// than six ignores the extra values.
		String[] texts = { new String("" + w0), new String("" + h0), new String("" + d0), new String("" + w1), new String("" + h1), new String("" + d1) };

		for (int i = 0; i < this.sections.length; ++i)
		{
			if (texts[i].endsWith(".0"))
			{
				texts[i] = texts[i].substring(0, texts[i].length() - 2);
			}

			for (int j = 0; j < this.sections[i].buttons.length; ++j)
			{
				if (sections[i].buttons[j].text.substring(sections[i].buttons[j].text.lastIndexOf('*') + 1, sections[i].buttons[j].text.length()).equals(texts[i]))
				{
					sections[i].buttons[j].setSelected(true);
					break;
				}
			}
		}

		updateSliders(false);
	}

	/**
	 * 指定座標のクリックを処理する.
	 * @param x 判定されるx座標
	 * @param y 判定されるy座標
	 */
	@Override
	public boolean handleClick(int x, int y)
	{
		lastX = x;

		int i;
		int sectionHeight;
		int rowY;

		if (y >= getBounds().height)
		{
			return false;
		}

		// The title strip toggles expansion; collapsing first sends the "__" command.
		if (y < padding.top)
		{
			if (expanded)
			{
				AppearanceFactory.applyFaceCommand(0, "__");
			}

			animateExpanded(!expanded, true);
			return true;
		}

		// rowY is y relative to the current section, and thumbY accumulates that section's top.
		rowY = y - padding.top;
		thumbY = padding.top;

		// セクション単位ループ
		for (i = 0; i < sections.length; ++i)
		{
			sectionHeight = sections[i].getCurrentHeight();

			// Both ends are inclusive, so a y exactly on a boundary belongs to the upper section.
			if (rowY >= 0 && rowY <= sectionHeight)
			{
				// メッセージ生成
				StringBuilder buffer = new StringBuilder();

				for (int j = 0; j < sections[i].buttons.length; ++j)
				{
					int currentSelection = sections[i].selectedIndex;

					if (sections[i].buttons[j].handleClick(x - sections[i].scrollOffset, rowY))
					{
						// currentSelection is read before handleClick, which may change the
						// selection. A match means the pressed item was already selected, so the
						// press becomes a drag.
						if (j == currentSelection)
						{
							// ドラッグ処理に移行
							pressedIndex = i;
							((ScrollList)sections[i]).scrolled = true;
							// thumbX and thumbY are panel coordinates, used by paint and
							// handleRelease.
							thumbX = sections[i].buttons[j].bounds.x + sections[i].scrollOffset;
							thumbY += sections[i].buttons[j].bounds.y;
							return true;
						}
						else
						{
							// SectionOption のときのみメッセージ送信
							if (sections[i].buttons[j] instanceof SectionOption)
							{
								// The message is valueOptions[i] followed by the button text. Only
								// the first hit button counts, and hitting any other kind of
								// button sends nothing.
								buffer.append(valueOptions[i]);
								buffer.append(sections[i].buttons[j].text);
							}

							break;
						}
					}
				}

				String message = buffer.toString();

				if (message.length() > 0)
				{
					AppearanceFactory.applyFaceCommand(0, message);
				}

				// The click is consumed even if no button in the section was hit.
				return true;
			}

			thumbY += sectionHeight;
			rowY -= sectionHeight;

			if (rowY < 0)
			{
				break;
			}
		}

		// A y below the last section is still reported as handled.
		return true;
	}

	/**
	 * ボタンのリリースを調べる
	 */
	@Override
	public boolean handleRelease(int x, int y)
	{
		atMinEdge = false;
		atMaxEdge = false;

		if (pressedIndex != -1)
		{
			// ツマミの中心座標
			int centerX = thumbX + 16;
			int centerY = thumbY + 16;

			// Drag state is cleared before the hit test, so every path below ends the drag.
			imageDirty = false;
			((ScrollList)this.sections[pressedIndex]).scrolled = false;
			pressedIndex = -1;

			int rowY = centerY - padding.top;
			thumbY = padding.top;
			int i;

			for (i = 0; i < sections.length; ++i)
			{
				int sectionHeight = sections[i].getCurrentHeight();

				if (rowY >= 0 && rowY <= sectionHeight)
				{
					// メッセージ生成
					StringBuilder buffer = new StringBuilder();

					for (int j = 0; j < sections[i].buttons.length; ++j)
					{
						if (sections[i].buttons[j].handleClick(centerX - sections[i].scrollOffset, rowY))
						{
							// SectionOption のときのみメッセージ送信
							if (sections[i].buttons[j] instanceof SectionOption)
							{
								// The prefix comes from the section index rather than
								// valueOptions, e.g. section 1 with button "20" sends "H_20".
								// Sections past 2 get no prefix.
								buffer.append(i == 0 ? "W_" : (i == 1 ? "H_" : (i == 2 ? "D_" : "")));
								buffer.append(sections[i].buttons[j].text);
							}

							updateSliders(true);
							break;
						}
					}

					String message = buffer.toString();

					if (message.length() > 0)
					{
						AppearanceFactory.applyFaceCommand(0, message);
					}

					return true;
				}

				thumbY += sectionHeight;
				rowY -= sectionHeight;

				if (rowY < 0)
				{
					break;
				}
			}
			return true;
		}

		// A release without a drag rescrolls the first three rows and reports it as unhandled.
		updateSliders(true);
		return false;
	}

	/**
	 * ドラッグ処理
	 */
	@Override
	public boolean handleHover(int x, int y)
	{
		if (this.pressedIndex != -1)
		{
			// lastX comes from handleClick and from each accepted move.
			int dx = x - lastX;

			// ポインタがパネル内にあることを確認
			if (dx != 0 && y > padding.top && y < getBounds().height)
			{
				imageDirty = false;

				// ツマミの移動範囲
				int minThumbX = 12;
				// With currentWidth 200 the thumb range is 12 to 156, and it never goes past 258.
				int maxThumbX = Math.min(this.sections[pressedIndex].currentWidth - 44, 258);

				// Clamping below keeps thumbX in range, so the next move is accepted. If the row
				// shrinks under the thumb, moves are ignored and only lastX advances.
				if (thumbX <= maxThumbX && thumbX >= minThumbX)
				{
					thumbX += dx;

					// 逆方向に動いたら、スクロールを停止
					if (atMinEdge && dx < 0)
					{
						atMinEdge = false;
						((ScrollList)this.sections[pressedIndex]).stopScroll();
					}
					if (atMaxEdge && dx > 0)
					{
						atMaxEdge = false;
						((ScrollList)this.sections[pressedIndex]).stopScroll();

					}

					// 両端に到達したらスクロールを開始
					if (thumbX > maxThumbX)
					{
						thumbX = maxThumbX;

						// Scrolls to the end only if the row is not there already, e.g. width 300
						// and currentWidth 500 put the end offset at -200.
						if (!atMinEdge && width > maxThumbX && this.sections[pressedIndex].scrollOffset > width - this.sections[pressedIndex].currentWidth)
						{
							((ScrollList)this.sections[pressedIndex]).scrollToEnd(true);
						}
					}
					else if (thumbX < minThumbX)
					{
						thumbX = minThumbX;

						// A negative scrollOffset means the row can still scroll back toward its
						// start.
						if (!atMaxEdge && width > maxThumbX && this.sections[pressedIndex].scrollOffset < 0)
						{
							((ScrollList)this.sections[pressedIndex]).scrollToStart(true);
						}
					}
				}
					// Moves with dx 0, or outside the panel's height below the title, return false
					// without touching lastX.
					lastX = x;
					return true;
			}
		}

		return false;
	}

	@Override
	public void paint(Graphics2D g, int x, int y)
	{
		super.paint(g, x, y);

		// ドラッグ中のツマミの枠を重ねる
		if (pressedIndex != -1)
		{
			// Draws a 30x30 frame in whatever colour super.paint left on g.
			g.drawRoundRect(x + thumbX, y + thumbY, 30, 30, 6, 6);
		}
	}

	/**
	 * パネルより幅の広いセクションを選択位置へスクロールする
	 */
	public void updateSliders(boolean animated)
	{
		// Only the first three rows are checked, and rows no wider than the panel are not
		// scrolled.
		if (this.sections[0].currentWidth > width)
		{
			((ScrollList)this.sections[0]).scrollToSelected(animated);
		}

		if (this.sections[1].currentWidth > width)
		{
			((ScrollList)this.sections[1]).scrollToSelected(animated);
		}

		if (this.sections[2].currentWidth > width)
		{
			((ScrollList)this.sections[2]).scrollToSelected(animated);
		}
	}

	/**
	 * Rows built through createRow are also ScrollLists.
	 */
	@Override
	protected PanelRow createRow(String title)
	{
		return createItem(title);
	}

}
