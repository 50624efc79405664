package com.hp.nis.tornado.agent;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * ParseTokenizer can only handle ASCII.
 */

class ParseTokenizer extends StreamTokenizer
{
	public ParseTokenizer(Reader rdr)
	{
		super(rdr);
		defaultSyntax();
	}
	public void defaultSyntax()
	{
		super.resetSyntax();
		super.wordChars('A','Z');
		super.wordChars('a','z');
		super.wordChars('_','_');
		super.whitespaceChars('\u0000',' ');
		super.slashSlashComments(true);
		super.slashStarComments(true);
		super.parseNumbers();
		super.eolIsSignificant(true);
		this.eolSig = false;
	}
	public void resetSyntax()
	{
		super.resetSyntax();
		super.eolIsSignificant(true);
	}
	public void eolIsSignificant(boolean flag)
	{
		this.eolSig = flag;
	}
	public int nextToken() throws IOException
	{
		do{
			int baseLine = super.lineno();
			super.nextToken();
			if (this.ttype == '\r')
			{
				super.nextToken();
				if (this.ttype != '\n')
				{
					super.pushBack();
				}
			}
			// The base tokenizer counts the line ends that it reads, those inside a comment
			// too, but not a newline that it returns as an ordinary character or again
			if (this.ttype == '\n' && super.lineno() == baseLine)
			{
				++this.ordinaryLines;
			}
		}while (this.ttype == '\n' && !this.eolSig);
		return this.ttype;
	}
	public void pushBack()
	{
		if (this.ttype == '\n')
			--this.ordinaryLines;
		super.pushBack();
	}
	public int lineno()
	{
		return super.lineno() + this.ordinaryLines;
	}
	public String toString()
	{
		String tok;
		switch (this.ttype)
		{
			case StreamTokenizer.TT_EOF:
				tok = "EOF";
				break;

			case StreamTokenizer.TT_EOL:
				tok = "<newline>";
				break;
			case StreamTokenizer.TT_NUMBER:
				tok = String.valueOf(this.nval);
				break;
			case StreamTokenizer.TT_WORD:
				tok = this.sval;
				break;
			default:
				tok = String.valueOf((char)this.ttype);
				break;
		}
		return(tok + ", line " + lineno());
	}
	private boolean eolSig = false;
	private int ordinaryLines = 0;
}
