/*
 * An activity that only runs the default creation step and shows no layout.
 */
package net.taltania.imifi.activity;

import android.app.Activity;
import android.os.Bundle;

public class ProductOrder extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
