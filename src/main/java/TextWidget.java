/*
 * Wraps a string into word-based lines, measures them and paints the result in one of several
 * styles picked by the low four bits of align. setText (or setStringRes) must run before paint,
 * and setIconId must come before it for the icon's extra 18 pixels to count in height. Most styles
 * draw a frame, an offset or a colour, then call paint again with align set to 0 to draw the
 * lines, and restore align afterwards. The static colours are shared by every widget and are
 * chosen again on each paint call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TextWidget
{
	ThiefMIDlet midlet;
	int width;
	int height;

	/**
	 * Text after key replacement. Spaces are kept in place and are skipped only when drawing line
	 * ends.
	 */
	char[] chars;
	int[] lineStarts;
	int[] lineWidths;
	int lastLine;

	int align;
	int color;

	boolean highlighted;
	Image image;

	int scrollPos, scrollRatio;

	int iconId = -1;
	int alignX;
	
	static int bgColorLight = 0xddddff;
	static int bgColorHighlight = 0xddeeee;
	static int textColorDim = 0x224466;
	static int textColor = 0x3377cc;
	static int accentColor = 0x55aaff;

	public TextWidget(ThiefMIDlet midlet) // constructeur de base
	{
	    this.midlet = midlet;
	}
	
	public void setText(String str, int alignX, int align, int width) // on spécifie ici ce que le texte va contenir et on initialise quelques variables
	{
	    // Width must be positive, or the array sizing below divides by zero.
	    chars = midlet.replaceKeys(str.toCharArray()); // on remplace les tokens utilisés par le moteur du jeu
	    int totalWidth = 0;
	    for(int idx = 0; idx < chars.length; idx++) // on calcule la longueur totale en pixel
	        totalWidth += ThiefMIDlet.font.charWidth(chars[idx]);
	
	    lastLine = -1;
	    int charWidth = ThiefMIDlet.font.charWidth(' ');
	    // Rough upper bound on the number of lines, with three spare slots.
	    lineStarts = new int[totalWidth * 3 / width + 3];
	    lineStarts[0] = -1;
	    lineWidths = new int[lineStarts.length - 1];
	
	    int wordWidth = 0;
	    for(int k = 0; k < chars.length; k++)
	    {
			if(chars[k] != ' ')
			    wordWidth += ThiefMIDlet.font.charWidth(chars[k]);
	    	// A word ends at a space or at the last character. Two spaces in a row end an empty
	    	// word, which still adds a space's width.
	    	if(k == chars.length - 1 || chars[k] == ' ')
	    	{
	    	    // A word wider than the whole line is never split. It simply takes a line of its
	    	    // own.
	    	    if(lastLine == -1 || lineWidths[lastLine] + wordWidth + charWidth > width)
	    		lastLine++;
	    	    else
	    		lineWidths[lastLine] += charWidth;
	    	    lineWidths[lastLine] += wordWidth;
	    	    // Each word that joins a line moves that line's end. Storing k+1 for the last
	    	    // character makes it part of the line. For "ab cd" on one line, lineStarts[1] goes
	    	    // from 2 to 5.
	    	    lineStarts[lastLine + 1] = k == chars.length - 1 ? k + 1 : k;
	    	    wordWidth = 0;
	    	}
	    }
	
	    this.align = align;
	    this.alignX = alignX;
	    this.width = width;
	    // An empty string leaves lastLine at -1, so height is -1.
	    height = ThiefMIDlet.font.getHeight() * (lastLine + 1) - 1;
	    if(iconId != -1)
	            height += 18;
	}
	
	public void setStringRes(int stringId, int alignX, int align, int width) // texte tiré des ressources à partir de son id
	{
	    // String i spans textOffsets[i] up to textOffsets[i+1], so the table holds one more entry
	    // than there are strings.
	    setText(new String(ThiefMIDlet.text, ThiefMIDlet.textOffsets[stringId], ThiefMIDlet.textOffsets[stringId + 1] - ThiefMIDlet.textOffsets[stringId]), alignX, align, width);
	}
	
	public void setImage(Image image) // affiche une image à la place du texte
	{
	    // Replaces any earlier style, so paint takes the image branch.
	    align = 1;
	    this.image = image;
	    width = image.getWidth();
	    height = image.getHeight();
	}
	
	public int getHeight() // retourne la hauteur
	{
	    int result = height;
	    switch(align & 0xf)
	    {
	        case 5:
	        case 6:
	            // Matches the 2-pixel shift that styles 5 and 6 apply to their text.
	            result += 4;
	            break;

	        default:
	            break;
	    }
	    return result;
	}
	
	public int getTextWidth() // retourne la largeur
	{
	    // Sums glyph widths with spaces left out, so it can be smaller than any line width found
	    // in setText.
	    int total = 0;
	    for(int k = 0; k < chars.length; k++)
	        if(chars[k] != ' ')
	            total += ThiefMIDlet.font.charWidth(chars[k]);
	
	    return total;
	}
	
	public void setIconId(int iconId) // associe une icône en plus du texte
	{
	    this.iconId = iconId;
	}
	
	public void paint(Graphics g, int x, int y)
	{
		// Palette: the cheat flags win over options bit 32, and otherwise the default set is used.
		if(ThiefMIDlet.cheatFlags != 0)
		{
		    bgColorLight = 14496580;
		    bgColorHighlight = 15610675;
		    textColorDim = 5583684;
		    textColor = 10035780;
		    accentColor = 7811908;
		}
		else if((ThiefMIDlet.options & 32) != 0)
		{
		    bgColorLight = 4513092;
		    bgColorHighlight = 4517427;
		    textColorDim = 17425;
		    textColor = 1144627;
		    accentColor = 2271812;
		} else
		{
		    bgColorLight = 14540287;
		    bgColorHighlight = 14544622;
		    textColorDim = 2245734;
		    textColor = 3373004;
		    accentColor = 5614335;
		}

		// The caller's clip is saved here and restored at the end, because every branch narrows
		// it.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

	    switch(align & 0xf)
	    {
	        case 1: //image
	            g.clipRect(x, y, width, getHeight());
	            g.drawImage(image, x, y, 20);
	            break;
	
	        case 10: //dialog box with optional icon
	        case 3:
	        {
		        // The same field serves two purposes. scrollRatio 256 means the full height.
		        // Values below 4 also grow the box while it opens, so a value of 2 gives half of
		        // visH.
		        int visH = height > 172 ? 172 : height;
		        int scrollOff = scrollRatio * height >> 8;
		        int animH = scrollRatio >= 4 ? visH : visH * scrollRatio >> 2;
		        // Shift binds looser than minus, so this is (176 - width) / 2.
		        x = 176 - width >> 1;
		        y = 204 - visH >> 1;
		        g.setColor(0x550088);
		        g.fillRect(x - 4, y - 2, width + 8, animH + 4);
		        g.setColor(0xaa88cc);
		        g.drawRect(x - 6, y - 4, width + 11, animH + 7);
		        g.setColor(0);
		        g.drawRect(x - 5, y - 3, width + 9, animH + 5);
	
		        g.clipRect(x, y, width, animH);
		        // The content scrolls only after scrollOff passes half the visible height. For
		        // example, with height 300, visH 172 and scrollRatio 128: scrollOff is 150, off is
		        // 64, and off is capped at 128.
		        if(scrollOff > visH >> 1)
		        {
		            int off = scrollOff - (visH >> 1);
		            if(off > height - visH)
		                off = height - visH;
		            y -= off;
		        }
		        // Style 10 draws only the frame and the icon, while style 3 also draws the text in
		        // a fixed colour.
		        if((align & 0xf) == 3)
		        {
		            align = 0;
		            color = 0xddeeee;
		            paint(g, x, y);
		            align = 3;
		        }
		        // The icon appears only once the opening animation has finished.
		        if(iconId != -1 && animH == visH)
		            ThiefMIDlet.game.drawIcon(g, iconId, x + width >> 1, y + animH - 16, true);
		        break;
	        }
	
	        case 9: //scrolling text
	        {
		        int visH = height > 172 ? 172 : height;
		        int scrollOff = scrollRatio * height >> 8;
		        x = 176 - width >> 1;
		        y = 204 - visH >> 1;
		        if(scrollOff > visH >> 1)
		        {
		            int off = scrollOff - (visH >> 1);
		            if(off > height - visH)
		                off = height - visH;
		            y -= off;
		        }
		        align = 0;
		        paint(g, x, y);
		        align = 9;
		        break;
	        }
	
	        case 2: //scrollview
	        case 15: 
	        {
		        int visH = height > 195 ? 195 : height;
		        int scrollOff = scrollRatio * height >> 8;
		        x = 176 - width >> 1;
		        // Style 2 places the view near the bottom, while style 15 keeps the caller's y.
		        if((align & 0xf) == 2)
		            y = (204 - visH) - 5 + 2;
		        	
		        // Four nested lines per side, one colour for each k. The corner images cover the
		        // gaps at the ends.
		        for(int k = 0; k < 4; k++)
		        {
		            g.setColor(k == 0 ? 0 : k == 1 ? 12434877 : 16777215);
		            g.drawLine(x + 2, (y + k) - 4, (x + width) - 2, (y + k) - 4);
		            g.drawLine(x + 2, (y + visH) + 3 - k, (x + width) - 2, (y + visH) + 3 - k);
		            g.drawLine((x + k) - 4, y + 2, (x + k) - 4, (y + visH) - 2);
		            g.drawLine((x + width) + 3 - k, y + 2, (x + width) + 3 - k, (y + visH) - 2);
		        }
		        g.drawImage(Thief.cornerImages[0], (x - 4), (y - 4), 20);
		        g.drawImage(Thief.cornerImages[1], ((x + width) - 2), (y - 4), 20);
		        g.drawImage(Thief.cornerImages[2], (x - 4), ((y + visH) - 2), 20);
		        g.drawImage(Thief.cornerImages[3], ((x + width) - 2), ((y + visH) - 2), 20);
		        
		        g.clipRect(x, y, width, visH);
		        g.setColor(16777215);
		        // White background behind the text. It is clipped to the visible part.
		        g.fillRect(x, y, width, height);
		        
		        if(scrollOff > visH >> 1)
		        {
		            int off = scrollOff - (visH >> 1);
		            if(off > height - visH)
		                off = height - visH;
		            y -= off;
		        }
		        // The real style is saved because the recursive call needs align to be 0.
		        int oldAlign = align;
		        align = 0;
		        paint(g, x, y);
		        align = oldAlign;
		        break;
	        }
	        case 4:
	            align = 0;
	            color = bgColorHighlight;
	            paint(g, x, y);
	            align = 4;
	            break;
	
	        case 5:    // with icon
	        case 6:    //with icon and dimmed text color
	        {
	            int maxLineWidth = 0;
	            for(int k = 0; k < lineWidths.length; k++)
	                if(lineWidths[k] > maxLineWidth)
	                    maxLineWidth = lineWidths[k];

	            int bob;
	            // When highlighted, bob follows stateTicks & 7 through the steps
	            // -1,-1,0,0,1,0,0,-1, so the image sways by one pixel.
	            if(highlighted)
	            {
	                color = bgColorLight;
	                bob = ThiefMIDlet.stateTicks & 7;
	                if(bob > 4)
	                    bob = 8 - bob;
	                bob -= 2;
	                bob >>= 1;
	            } else
	            {
	                color = (align & 0xf) == 6 ? textColorDim : textColor;
	                bob = 0;
	            }
	            g.setColor(color);
	
	            
	            if(highlighted && image != null)
	            {
	                // Places the image about 10 pixels to the left of the centred text, using the
	                // widest line.
	                int imageX = x + (width + 2 >> 1) + ((maxLineWidth + 8) * -1 >> 1) + (bob * -1) - 10;
	
	                midlet.setClipRect(g, imageX, y + 6, 10, 10);
	                g.drawImage(image, imageX, y + 6, 20);
	                // Resets the clip to the full area after the image is drawn. The saved clip is
	                // restored at the end anyway.
	                midlet.setClipRect(g, 0, 0, 176, 204);
	            }
	
	            int oldAlign = align;
	            align = 0;
	            paint(g, x + 2, y + 2);
	            align = oldAlign;
	            break;
	        }
	
	        case 0:
	        {
	            // The clip saved on entry to this nested call is the narrowed one, so lines
	            // outside it are skipped below.
	            g.clipRect(x, y, width, getHeight());
	            g.setFont(ThiefMIDlet.font);
	            g.setColor(color);
	            
        
	            int lineHeight = ThiefMIDlet.font.getHeight();
	            for(int idx = 0; idx <= lastLine; idx++)
	            {
	                // alignX 4 aligns left, 1 centres, and any other value aligns right with a
	                // shift of 0. Anchor 20 is TOP|LEFT.
	                int lineX = x + (alignX == 4 ? 0 : width - lineWidths[idx] >> (alignX == 1 ? 1 : 0));
	                if(y > clipY - lineHeight - 1 && y < clipY + clipHeight + 1)
	                    g.drawChars(chars, lineStarts[idx] + 1, (lineStarts[idx + 1] - lineStarts[idx]) - 1, lineX, y, 20);
	                y += lineHeight;
	            }
	            break;
	        }
	
	        case 7:  // bordure décorative faite avec l'image 4
	        {
		        // Replaces the widget's image with the border strip.
		        image = midlet.images[4];

		        // The clip is 9 pixels wide, so drawing at x-9k shows the k-th 9-pixel column of
		        // the image.
		        midlet.setClipRect(g, x, y, 9, height);
		        g.drawImage(image, x, y, 20);
		        g.drawImage(image, x - 9, y + 9, 20);

		        int i = 0;
		        int yOffset = 18;
		        
		        // Repeats the middle column. For a height of 50, there is one full tile at offset
		        // 18, then a 5-pixel clipped piece at offset 27, and the end pieces at 32 and 41.
		        for(; i < (height - 36) / 9; yOffset += 9)
		        {
		            g.drawImage(image, x - 18, y + yOffset, 20);
		            i++;
		        }

		        if(yOffset < height - 18)
		        {
		            midlet.setClipRect(g, x, y + yOffset, 9, (height - 18) - yOffset);
		            g.drawImage(image, x - 18, y + yOffset, 20);
		            midlet.setClipRect(g, x, y, 9, height);
		        }

		        g.drawImage(image, x - 36, (y + height) - 9, 20);
		        g.drawImage(image, x - 27, y + height - 18, 20);
		        break;
	        }
	
	        case 8:  // barre verticale
	        {
		        g.setColor(accentColor);
		        g.fillRect(x + 3, y, 4, height);
		        break;
	        }

	        // Styles 11, 12 and 14 draw the text in the same fixed colour. Style 13 keeps the
	        // current colour.
	        case 11:
	            align = 0;
	            color = 0xaa77ff;
	            paint(g, x, y);
	            align = 11;
	            break;

	        case 12:
	            align = 0;
	            color = 0xaa77ff;
	            paint(g, x, y);
	            align = 12;
	            break;

	        case 13:
	            align = 0;
	            paint(g, x, y);
	            align = 13;
	            break;

	        case 14:
	            align = 0;
	            color = 0xaa77ff;
	            paint(g, x, y);
	            align = 14;
	            break;
	    }
	    midlet.setClipRect(g, clipX, clipY, clipWidth, clipHeight);
	}
}
