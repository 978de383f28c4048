package com.belleria;

public final class R 
{
	public final static class drawable
	{
		public final static int exit_button = 0x7f020042;
		public final static int exit_button_default = 0x7f020043;
		public final static int exit_button_pressed = 0x7f020044;
	}
}
