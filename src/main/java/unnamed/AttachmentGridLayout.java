/*
 * Computes pixel sizes for a group of attachments so they tile a box. layoutItems reads each
 * item's aspect ratio and tags it wide, narrow or square. For one to four items it picks a fixed
 * arrangement from those tags. For five or more it tries every split into one, two or three rows
 * and keeps the split whose total height is closest to the box. Each result goes back through
 * LayoutItem.setBounds, and sumOf and computeScale supply the row heights.
 */
package unnamed;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.FlowLayout;

public class AttachmentGridLayout
{
	/**
	 * Sizes each item to fit the given box, or 320 by 210 when boxWidth is not positive. Ratios above 1.2
	 * count as wide 'w', below 0.8 as narrow 'n', the rest as 'q'. An empty list is left
	 * untouched.
	 */
	public static void layoutItems(int boxWidth, int boxHeight, List<LayoutItem> items)
	{
		// One 2 dp gap, converted to pixels, serves both as the horizontal and the vertical
		// spacing between items.
		final float PADDING_DP = 2f;
		if (items.size() == 0)
		{
			return;
		}
		// Collects one letter per item in list order, so a string such as "ww" or "www" selects
		// the special cases for two, three and four items.
		StringBuilder builder = new StringBuilder();
		char c;
		int[] orientationCounts = new int[3];
		ArrayList<Float> aspect_ratios = new ArrayList<>();
		int itemCount = items.size();

		boolean brokenImages = false;
		for (LayoutItem item : items)
		{
			float aspectRatio = item.getAspectRatio();
			// A ratio of -1 marks an item without usable dimensions, and one such item is enough
			// to send the whole group to the fallback below.
			if(aspectRatio == -1)
				brokenImages = true;
			if (aspectRatio > 1.2)
			{
				c = 'w';
			}
			else if (aspectRatio < 0.8)
			{
				c = 'n';
			}
			else
			{
				c = 'q';
			}
			builder.append(c);
			orientationCounts[codeToIndex(c)]++;
			aspect_ratios.add(aspectRatio);
		}
		if(brokenImages)
		{
			Logger.log("ivanov", "BAD!");
			// Every item gets the same 135 by 100 dp box with no edge flags, and none of the
			// ratio-based layouts run.
			for(LayoutItem item : items)
			{
				item.setBounds(SVApp.dpToPx(135f), SVApp.dpToPx(100f), false, false);
			}
			return;
		}
		float average_aspect_ratio = 1;
		if (!aspect_ratios.isEmpty())
		{
			average_aspect_ratio = sumOf(aspect_ratios) / aspect_ratios.size();
		}
		float spacingWidth = SVApp.dpToPx(PADDING_DP);
		float spacingHeight = SVApp.dpToPx(PADDING_DP);
		float width, height;
		if (boxWidth > 0)
		{
			width = boxWidth;
			height = boxHeight;
		}
		else
		{
			width = 320;
			height = 210;
		}
		// Ratio of the box itself, used only by the two-item check; the default 320 by 210 box
		// gives about 1.52.
		float comparableWidth = width / height;
		if (itemCount == 1)
		{
			// Width is capped by the box and by the item's own 'x' size in dp, and height follows
			// the ratio. At ratio 0.5 or below, height is fixed at twice the width: for width 300
			// and ratio 0.4 that gives 600 rather than 750.
			float singleWidth = Math.min(width, SVApp.dpToPx((float) items.get(0).getSizeFor('x')));
			if (aspect_ratios.get(0) > 0.5)
			{
				items.get(0).setBounds(singleWidth, singleWidth / aspect_ratios.get(0), true, false);
			}
			else
			{
				items.get(0).setBounds(singleWidth, 2 * singleWidth, true, false);
			}
		}
		else if (itemCount == 2)
		{
			// Stacks two wide items when both are wide, their mean ratio beats 1.4 times the box
			// ratio, and the second ratio exceeds the first by less than 0.2. Example: ratios 2.5
			// and 2.6 in the default box give a mean of 2.55, above 2.13, so they stack.
			if (builder.toString().equals("ww") && average_aspect_ratio > comparableWidth* 1.4 && aspect_ratios.get(1) - aspect_ratios.get(0) < 0.2)
			{
				// Both rows share one height: the smaller of each item's full-width height and
				// half of the box height after spacing.
				float single_height = Math.min(width/ aspect_ratios.get(0), Math.min(width/ aspect_ratios.get(1), (height-spacingHeight) / 2));
				items.get(0).setBounds(width, single_height, true, false);
				items.get(1).setBounds(width, single_height, false, false);
			}
			else if (builder.toString().equals("ww") || builder.toString().equals("qq"))
			{
				// Side by side in equal halves, with a shared height that fits both ratios and the
				// box.
				float attachmentWidth = (width - spacingWidth) / 2;
				float attachmentHeight = Math.min(attachmentWidth / aspect_ratios.get(0), Math.min(attachmentWidth/ aspect_ratios.get(1), height));
				items.get(0).setBounds(attachmentWidth, attachmentHeight, false, false);
				items.get(1).setBounds(attachmentWidth, attachmentHeight, false, false);
			}
			else
			{
				// Splits the width so both items reach the same height at their own ratios.
				// Example: width 304, spacing 4, ratios 2 and 0.5 give a left width of 240 and a
				// right width of 60, and both are 120 tall before the box cap.
				float left_candidate_width = (width - spacingWidth) / aspect_ratios.get(1) / (1 / aspect_ratios.get(1) + 1 / aspect_ratios.get(0));
				float right_width = width - left_candidate_width - spacingWidth;
				float single_height = Math.min(height, Math.min(left_candidate_width / aspect_ratios.get(0), right_width / aspect_ratios.get(1)));
				items.get(0).setBounds(left_candidate_width, single_height, false, false);
				items.get(1).setBounds(right_width, single_height, false, false);
			}
		}
		else if (itemCount == 3)
		{
			if (builder.toString().equals("www"))
			{
				// The first wide item spans the full width, with its height capped at 66% of the
				// box. The other two share a half-width row beneath it.
				float first_height = Math.min(width/ aspect_ratios.get(0), 0.66f * (height - spacingHeight));
				items.get(0).setBounds(width, first_height, true, false);
				float single_width = (width - spacingWidth)/2;
				float groupHeight = Math.min(height - first_height - spacingHeight, Math.min(single_width/ aspect_ratios.get(1), single_width/ aspect_ratios.get(2)));
				items.get(1).setBounds(single_width, groupHeight, false, false);
				items.get(2).setBounds(single_width, groupHeight, false, false);
			}
			else
			{
				float aspectRatio = aspect_ratios.get(0);
				// The first item fills the box height as a left column, with its width from its
				// ratio but at most 75% of the width. Values are truncated to whole pixels.
				int firstWidth = (int) Math.min(aspectRatio * (int) height, (width-spacingWidth)*0.75);
				items.get(0).setBounds(firstWidth, (int) height, false, false);
				// Item 1 gets the share proportional to ratio 2 and item 2 the share proportional
				// to ratio 1, which gives both the same width. Example: 200 px of height with
				// ratios 1 and 3 gives 150 and 50 px, and both are 150 wide.
				float secondHeight = (height-spacingHeight) * aspect_ratios.get(1)/(aspect_ratios.get(1) + aspect_ratios.get(2));
				float thirdHeight = height - secondHeight - spacingHeight;
				float groupWidth = Math.min(width- firstWidth-spacingWidth, Math.min(secondHeight * aspect_ratios.get(2), thirdHeight * aspect_ratios.get(1)));
				// Both right-column items get isRightBottom true.
				items.get(1).setBounds(groupWidth, thirdHeight, false, true);
				items.get(2).setBounds(groupWidth, secondHeight, false, true);
			}
		}
		else if (itemCount == 4)
		{
			if (builder.toString().equals("wwww"))
			{
				// The first item spans the width at up to 66% of the box height. The three below
				// share one row height, (width - 2 spacings) / (sum of their ratios), and each
				// width is that height times its ratio.
				float pictureHeight = (int) Math.min((int) width / aspect_ratios.get(0), (height - spacingHeight) * 0.66);
				items.get(0).setBounds((int) width, pictureHeight, true, false);
				// Example: 300 px of usable width with ratios 2, 2, 2 gives a height of 50 and
				// widths of 100 each.
				int commonHeight = (int) ((width-2* spacingWidth) / (aspect_ratios.get(1) + aspect_ratios.get(2) + aspect_ratios.get(3)));
				float chosenWidth = commonHeight * aspect_ratios.get(1);
				float secondPictureWidth = commonHeight * aspect_ratios.get(2);
				float thirdPictureWidth = commonHeight * aspect_ratios.get(3);
				pictureHeight = (int) Math.min(height-pictureHeight-spacingHeight, commonHeight);
				items.get(1).setBounds((int) chosenWidth, pictureHeight, false, false);
				items.get(2).setBounds((int) secondPictureWidth, pictureHeight, false, false);
				items.get(3).setBounds((int) thirdPictureWidth, pictureHeight, false, false);
			}
			else
			{
				float aspectRatio = aspect_ratios.get(0);
				// The first item is a left column up to 66% wide. The other three are stacked on
				// the right at a common width w = (height - 2 spacings) / (sum of 1/ratio), and
				// each height is w / ratio.
				int firstPictureWidth = (int) Math.min(aspectRatio * (int) height, (width-spacingWidth) * 0.66);
				items.get(0).setBounds(firstPictureWidth, (int) height, false, false);
				// Example: 300 px of usable height with ratios 1, 1, 1 gives w = 100 and heights
				// 100, 100 and 100 plus one spacing.
				float w = (int) ((height - 2 * spacingHeight) / ((float) 1 / aspect_ratios.get(1) + (float) 1 / aspect_ratios.get(2) + (float) 1 / aspect_ratios.get(3)));
				int secondPictureHeight = (int) (w/ aspect_ratios.get(1));
				int thirdPictureHeight = (int) (w/ aspect_ratios.get(2));
				int fourthPictureHeight = (int) (w/ aspect_ratios.get(3) + spacingHeight);
				int pictureWidth = (int) Math.min(width-firstPictureWidth-spacingWidth, w);
				items.get(1).setBounds(pictureWidth, secondPictureHeight, false, true);
				items.get(2).setBounds(pictureWidth, thirdPictureHeight, false, true);
				items.get(3).setBounds(pictureWidth, fourthPictureHeight, false, true);
			}
		}
		else
		{
			// If the mean ratio exceeds 1.1, every ratio is raised to at least 1; otherwise every
			// ratio is lowered to at most 1, so all rows are sized from ratios on one side of
			// square.
			ArrayList<Float> resultRatios = new ArrayList<>();
			if (average_aspect_ratio > 1.1)
			{
				for (Float ratio : aspect_ratios)
				{
					resultRatios.add(Math.max(1, ratio));
				}
			}
			else
			{
				for (Float ratio : aspect_ratios)
				{
					resultRatios.add(Math.min(1, ratio));
				}
			}

			// Keys are row splits like "3", "1,2" or "1,1,1"; values are the row heights
			HashMap<String, float[]> idealResultRowsHeight = new HashMap<>();
			// A row height is the height at which its items, at equal height, fill the width
			// exactly.
			idealResultRowsHeight.put("" + itemCount, new float[]{computeScale(resultRatios, width, spacingWidth)});
			// Adds every two-row split, from "1,n-1" to "n-1,1".
			for (int i = 1; i <= itemCount - 1; i++)
			{
				idealResultRowsHeight.put(i + "," + (itemCount - i),
						new float[]{computeScale(resultRatios.subList(0, i), width, spacingWidth),
						computeScale(resultRatios.subList(i, resultRatios.size()), width, spacingWidth)});
			}
			// Adds every three-row split; five items give 6 of these, for 11 candidates in all.
			for (int i = 1; i <= itemCount - 2; i++)
			{
				for (int j = 1; j <= itemCount - i - 1; j++)
				{
					idealResultRowsHeight.put(i + "," + j + "," + (itemCount - i - j),
							new float[]{computeScale(resultRatios.subList(0, i), width, spacingWidth),
							computeScale(resultRatios.subList(i, i + j), width, spacingWidth),
							computeScale(resultRatios.subList(i + j, resultRatios.size()), width, spacingWidth)});
				}
			}

			String bestInputRows = null;
			float bestInputCriterion = 0;
			for (String inputRows : idealResultRowsHeight.keySet())
			{
				float[] inputRowsHeight = idealResultRowsHeight.get(inputRows);
				// Total height is the sum of the rows plus one spacing between each pair of rows.
				float resultHeight = spacingHeight * (inputRowsHeight.length - 1);
				for (float aSecondInputRowsHeight : inputRowsHeight)
				{
					resultHeight += aSecondInputRowsHeight;
				}
				float optimal_diff = Math.abs(resultHeight - height);
				// A split whose first row holds more items than its second, or its second more
				// than its third, has its error raised by 10%. So "2,3" is not penalized, while
				// "3,2" and "1,3,1" are.
				if (inputRows.indexOf(',') != -1)
				{
					String[] split = inputRows.split(",");
					if (Integer.parseInt(split[0]) > Integer.parseInt(split[1]) || (split.length > 2 && Integer.parseInt(split[1]) > Integer.parseInt(split[2])))
					{
						optimal_diff *= 1.1;
					}
				}
				// The smallest error wins. On a tie, the first key met wins, and HashMap iteration
				// order is unspecified.
				if (bestInputRows == null || optimal_diff < bestInputCriterion)
				{
					bestInputCriterion = optimal_diff;
					bestInputRows = inputRows;
				}
			}
			// Items and clamped ratios are taken from the front of these copies, so rows are
			// filled in list order.
			List<LayoutItem> itemsList = new ArrayList<>(items);
			List<Float> resultRatiosList = new ArrayList<>(resultRatios);
			String[] splitRows = bestInputRows.split(",");
			float[] bestInputRowsHeight = idealResultRowsHeight.get(bestInputRows);
			int i = 0;
			for (String row : splitRows)
			{
				List<LayoutItem> ri = new ArrayList<>();
				int rowCount = Integer.parseInt(row);
				for (int j = 0; j < rowCount; j++)
				{
					ri.add(itemsList.remove(0));
				}
				float rh = bestInputRowsHeight[i];
				i++;
				for (int j = 0; j < ri.size(); j++)
				{
					LayoutItem item = ri.get(j);
					float r = resultRatiosList.remove(0);
					// Width is the clamped ratio times the row height, both truncated to ints, and
					// only the last item of each row gets the third flag set.
					item.setBounds((int) (r*rh), (int) rh, j == ri.size()-1, false);
				}
			}
		}
	}

	private static float sumOf(List<Float> ratio)
	{
		float result = 0;
		for (float r : ratio)
		{
			result += r;
		}
		return result;
	}

	private static float computeScale(List<Float> ratios, float width, float spacingWidth)
	{
		// Example: ratios [2, 1], width 300 and spacing 4 give (300 - 4) / 3, about 98.7 px.
		return (width - spacingWidth * (ratios.size() - 1)) / sumOf(ratios);
	}

	/**
	 * Maps 'w', 'n' and 'q' to 0, 1 and 2; any other character also maps to 0.
	 */
	private static int codeToIndex(char c)
	{
		switch (c)
		{
			case 'w':
				return 0;
			case 'n':
				return 1;
			case 'q':
				return 2;
		}
		return 0;
	}

	/**
	 * Of these methods, layoutItems calls only getAspectRatio, setBounds and getSizeFor('x').
	 */
	public interface LayoutItem
	{
		float getAspectRatio();

		void setBounds(float width, float height, boolean isLeftTop, boolean isRightBottom);

		int getSizeFor(char letter);

		boolean isExpandable();

		boolean isSelectable();

		int getLayoutHeight();

		void bindTo(Context context, FlowLayout layout, int index, ArrayList<LayoutItem> items);

		int getLayoutWidth();

		SizeListener createView(AttachmentHolder holder, ViewGroup wrapper, Context context);
	}

	public interface SizeListener
	{
		void onSizeChanged(int height, int width);
		void setMaxWidth(int maxWidth);
		void setMaxHeight(int maxHeight);
	}
}
