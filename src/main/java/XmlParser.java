/**
 * Reads XML from a slice [start, limit) of a shared char array without building a tree. Every
 * query rescans from start using the shared cursor pos, so calls do not depend on one another,
 * except nextChild, whose resume point nextPos is cleared by reset and resetIteration. getChild
 * and nextChild return new parsers over sub-slices of the same array. A missing child comes back
 * as the shared EMPTY parser with no data, on which readName, readText and getAttribute return ""
 * and getChild returns EMPTY again.
 */
final class XmlParser
{
	private char[] data;
	/**
	 * Scan cursor shared by all helpers; each helper leaves it just past what it consumed.
	 */
	private int pos;
	private int start;
	private int limit;
	/**
	 * Where the next nextChild call resumes; 0 means start at the first child.
	 */
	private int nextPos;
	private static final XmlParser EMPTY = new XmlParser();
	private int depth;

	public XmlParser()
	{
	}

	public XmlParser(char[] data, int offset, int length)
	{
		reset(data, offset, length);
	}

	public final void reset(char[] data, int offset, int length)
	{
		this.data = data;
		this.start = offset;
		this.limit = offset + length;
		this.nextPos = 0;
	}

	public final String toString()
	{
		if(data != null)
			return new String(data, start, limit - start);
		return "";
	}


	/**
	 * Returns the name of the first tag after any comments and processing instructions, or "" when
	 * none is found.
	 */
	public final String readName()
	{
		pos = start;
		int i;
		if((i = skipMisc()) == -1)
			return "";
		int j;
		if((j = skipName()) == -1)
			return "";
		return new String(data, i, j - i);
	}

	public final String readText()
	{
		return readElementText(true);
	}

	/**
	 * Returns the text between the first start tag and the next '<', and only if that '<' opens an
	 * end tag. For "<FN>Ann</FN>", i is 4 (just past '>'), j is 8 (just past '<'), and the length
	 * j - 1 - i is 3, giving "Ann". A self-closing tag, or a child element first, gives "".
	 */
	private String readElementText(boolean unescape)
	{
		pos = start;
		if(skipMisc() == -1)
			return "";
		int i;
		if((i = seekChar(62)) == -1)
			return "";
		// pos is just past '>', so pos - 2 is the character before it.
		if(data[pos - 2] == '/')
			return "";
		int j;
		if((j = seekChar(60)) == -1)
			return "";
		if(readChar() == 47)
		{
			if(unescape)
				return unescape(data, i, (j - 1) - i);
			return new String(data, i, (j - 1) - i);
		}
		return "";
	}

	/**
	 * Walks the attributes of the first tag until '/', '>' or the end, comparing each attribute
	 * name with name. The value is whatever lies between the character after '=' and its next
	 * occurrence, then unescaped. Returns "" when no attribute matches.
	 */
	public final String getAttribute(String name)
	{
		pos = start;
		if(skipMisc() == -1)
			return "";
		if(skipName() == -1)
			return "";
		boolean flag = false;
		while(!flag && skipSpaces() != -1)
		{
			switch(readChar())
			{
				case -1:
				case 47:
				case 62:
					flag = true;
					break;
				default:
					pos--;
					int i = pos;
					int k;
					int i1;
					if((k = skipName()) != -1 && seekChar(61) != -1 && skipSpaces() != -1 && (i1 = readChar()) != -1)
					{
						int j = pos;
						int l;
						if((l = seekChar(i1)) != -1 && matchesAt(name, data, i, k - i))
							return unescape(data, j, (l - 1) - j);
					}
					break;
			}
		}
		return "";
	}

	/**
	 * Skips the first tag, then steps over its children one by one with skipElement. Returns a
	 * parser over the first child whose name equals name, or EMPTY when none does or the tag is
	 * self-closing.
	 */
	public final XmlParser getChild(String name)
	{
		pos = start;
		if(skipMisc() == -1)
			return EMPTY;
		if(seekChar(62) == -1)
			return EMPTY;
		if(data[pos - 2] == '/')
			return EMPTY;
		while(pos < limit)
		{
			int i = pos;
			int j;
			if((j = skipElement(i)) == -1)
				break;
			pos = i;
			int k = skipMisc();
			int l = skipName();
			if(matchesAt(name, data, k, l - k))
				return new XmlParser(data, i, j - i);
			pos = j;
		}
		return EMPTY;
	}

	public final XmlParser nextChild()
	{
		// The first call skips the parent's start tag; later calls resume just past the last
		// returned child.
		if(nextPos == 0)
		{
			pos = start;
			if(skipMisc() == -1)
				return null;
			if(seekChar(62) == -1)
				return null;
			if(data[pos - 2] == '/')
				return null;
		}
		else
		{
			pos = nextPos;
		}
		if(pos < limit)
		{
			int i = pos;
			int j;
			if((j = skipElement(i)) != -1)
			{
				nextPos = j;
				return new XmlParser(data, i, j - i);
			}
		}
		return null;
	}

	public final void resetIteration()
	{
		nextPos = 0;
	}

	/**
	 * Returns the offset just past the element that starts at the first tag at or after offset, or
	 * -1 if that tag is an end tag or the slice ends first. Only tags with the same name are
	 * counted: for "<a><a></a></a>", the inner start tag raises depth to 1, the first "</a>"
	 * lowers it to 0, and the second one returns.
	 */
	public final int skipElement(int offset)
	{
		depth = 0;
		pos = offset;
		int i;
		if((i = skipMisc()) == -1)
			return -1;
		int j;
		if((j = readChar()) != 47 && j != -1)
		{
			int k;
			if((k = skipName()) == -1)
				return -1;
			if(seekChar(62) == -1)
				return -1;
			if(data[pos - 2] == '/')
				return pos;
			// the stream root stays open, so it ends after its start tag
			if(matchesAt("stream:stream", data, i, k - i))
				return pos;
			while(pos < limit)
			{
				int l;
				if((l = skipMisc()) == -1)
					return -1;
				int i1;
				if((i1 = readChar()) == -1)
					return -1;
				if(i1 == 47)
				{
					int j1 = pos;
					int k1;
					if((k1 = skipName()) == -1)
						return -1;
					if(regionEquals(data, i, k - i, data, j1, k1 - j1))
					{
						if(depth == 0)
							return k1 + 1;
						depth--;
					}
				}
				else
				{
					int l1 = pos - 1;
					int i2;
					if((i2 = skipName()) == -1)
						return -1;
					if(regionEquals(data, i, k - i, data, l1, i2 - l1))
					{
						depth++;
						if(seekChar(62) == -1)
							return -1;
						if(data[pos - 2] == '/')
							depth--;
					}
				}
			}
		}
		return -1;
	}

	private int readChar()
	{
		if(pos < limit)
			return data[pos++];
		return -1;
	}

	/**
	 * Moves past the next '<', skipping comments and processing instructions. Returns the index of
	 * the character after that '<', or -1 at the limit.
	 */
	private int skipMisc()
	{
		while(pos < limit) 
		{
			seekChar(60);
			switch(readChar())
			{
				case 33: 
					skipComment();
					break;

				case 63: 
					skipProcessingInstruction();
					break;

				default:
					return --pos;
			}
		}
		return -1;
	}

	private int seekChar(int ch)
	{
		int i = 0;
		while((i = readChar()) != ch && i != -1) {  }
		if(i == -1)
			return -1;
		return pos;
	}

	private int skipSpaces()
	{
		int i = 0;
		while((i = readChar()) <= 32 && i != -1) {  }
		if(i == -1)
			return -1;
		return --pos;
	}

	private int skipComment()
	{
		if(seekChar(45) == -1)
			return -1;
		if(seekChar(45) == -1)
			return -1;
		if(seekChar(62) == -1)
			return -1;
		return pos;
	}

	private int skipProcessingInstruction()
	{
		int i = 0;
		while(seekChar(63) != -1) 
		{
			if((i = readChar()) == 62)
				return pos;
			if(i == -1)
				break;
		}
		return -1;
	}

	/**
	 * Consumes letters, digits, '_', '-', ':' and '.', and returns the index of the first other
	 * character, leaving pos on it.
	 */
	private int skipName()
	{
		int i = 0;
		while((i = readChar()) >= 97 && i <= 122 || i >= 65 && i <= 90 || i >= 48 && i <= 57 || i == 95 || i == 45 || i == 58 || i == 46) {  }

		if(i == -1)
			return -1;
		return --pos;
	}

	private static boolean matchesAt(String name, char[] src, int offset, int length)
	{
		if(name.length() != length)
			return false;
		for(int i = 0; i < length; i++)
			if(src[offset + i] != name.charAt(i))
				return false;

		return true;
	}

	private static boolean regionEquals(char[] src1, int offset1, int len1, char[] src2, int offset2, int len2)
	{
		if(len1 != len2)
			return false;
		for(int i = 0; i < len1; i++)
			if(src1[offset1 + i] != src2[offset2 + i])
				return false;

		return true;
	}

	/**
	 * Decodes only &gt; &lt; &quot; &apos; and &amp;, and copies any other '&' as is. The output
	 * is never longer than the input, so a buffer of length chars is enough. Without any '&' the
	 * slice is returned directly.
	 */
	private static String unescape(char[] data, int offset, int length)
	{
		boolean flag = true;
		for(int i = offset; i < offset + length; i++)
		{
			if(data[i] != '&')
				continue;
			flag = false;
			break;
		}

		if(flag)
			return new String(data, offset, length);
		char chars[] = new char[length];
		int k = 0;
		for(int i1 = offset; i1 < offset + length; i1++)
		{
			if(data[i1] == '&' && i1 + 3 < offset + length && data[i1 + 1] == 'g' && data[i1 + 2] == 't' && data[i1 + 3] == ';')
			{
				chars[k++] = '>';
				i1 += 3;
			} else
			if(data[i1] == '&' && i1 + 3 < offset + length && data[i1 + 1] == 'l' && data[i1 + 2] == 't' && data[i1 + 3] == ';')
			{
				chars[k++] = '<';
				i1 += 3;
			} else
			if(data[i1] == '&' && i1 + 5 < offset + length && data[i1 + 1] == 'q' && data[i1 + 2] == 'u' && data[i1 + 3] == 'o' && data[i1 + 4] == 't' && data[i1 + 5] == ';')
			{
				chars[k++] = '"';
				i1 += 5;
			} else
			if(data[i1] == '&' && i1 + 5 < offset + length && data[i1 + 1] == 'a' && data[i1 + 2] == 'p' && data[i1 + 3] == 'o' && data[i1 + 4] == 's' && data[i1 + 5] == ';')
			{
				chars[k++] = '\'';
				i1 += 5;
			} else
			if(data[i1] == '&' && i1 + 4 < offset + length && data[i1 + 1] == 'a' && data[i1 + 2] == 'm' && data[i1 + 3] == 'p' && data[i1 + 4] == ';')
			{
				chars[k++] = '&';
				i1 += 4;
			} else
			{
				chars[k++] = data[i1];
			}
		}

		return new String(chars, 0, k);
	}
}
