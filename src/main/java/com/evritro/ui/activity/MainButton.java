/*
 * Defines the selectable home-screen buttons as an enum, with each constant bundling a title, a
 * style drawable, an icon drawable and an ActionHandler that opens the matching expense form or a
 * submenu dialog. The five button slots (BUTTON1 to BUTTON5) are stored in App settings under
 * "config_" plus the slot id, holding a constant's name(). saveConfig writes that name, resolve
 * reads it back, hasConfigured checks for it and resetConfig removes it. Callers then call run to
 * perform the button's action with their Context.
 */
package com.evritro.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.autorepair.AutoRepairActivity;
import com.evritro.ui.activity.expenses.form.FormCommonActivity;
import com.evritro.ui.activity.expenses.form.PetrolActivity;

import dialog.DialogBuilder;
import app.util.ViewUtils;

/**
 * Every title is built from App.getInstance() while the enum class initializes, so the App
 * instance must exist before MainButton is first touched. Titles keep the strings resolved at that
 * moment.
 */
public enum MainButton {

	/**
	 * The constructor takes (title, buttonStyle, iconRes, action), so here blue_button_style
	 * becomes buttonStyle and ic_i100_wash becomes iconRes.
	 */
	WASH(App.getInstance().getString(R.string.cat_wash), R.drawable.blue_button_style, R.drawable.ic_i100_wash,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "wash", null, App.getInstance().getString(R.string.cat_wash), null, R.drawable.bg_wash);
			}
		}),

	PETROL(App.getInstance().getString(R.string.cat_petrol), R.drawable.lime_button_style, R.drawable.ic_i100_petrol,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				Intent intent = new Intent(context, PetrolActivity.class);
				context.startActivity(intent);
			}
		}),

	TRIP(App.getInstance().getString(R.string.cat_trip), R.drawable.pink_button_style, R.drawable.ic_i50_park,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				// The content view is fetched before show() so the listener can be bound to the
				// menu items right after the dialog appears.
				DialogBuilder dialog = new DialogBuilder(context, R.layout.dialog_park_menu);
				dialog.setCloseable(true);
				final View dialogView = dialog.getContentView();
				dialog.show();
				ViewUtils.setClickListeners(dialogView, new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							// The dialog is dismissed before anything else, so every tap on a
							// registered item closes the menu, even one that goes on to open
							// nothing.
							dialog.dismiss();
							// The cast requires every registered id to be a TextView; its visible
							// text becomes the form's title.
							final String title = ((TextView)view).getText().toString();

							// Maps the tapped id to its trip type code, for example trip_types_3
							// gives "3". The chain yields "" for an id outside these five.
							String tripType = (view.getId() == R.id.trip_types_1 ? "1" :
								(view.getId() == R.id.trip_types_2 ? "2" :
								 (view.getId() == R.id.trip_types_3 ? "3" :
									(view.getId() == R.id.trip_types_4 ? "4" :
									 (view.getId() == R.id.trip_types_5 ? "5" : "")))));

							// Unlike the TRIP_n shortcuts, the title here is read from the tapped
							// view rather than from a string resource.
							FormCommonActivity.startForCreate(context, "trip", tripType, context.getString(R.string.cat_trip), title, R.drawable.bg_trip);
						}
					}, R.id.trip_types_1, R.id.trip_types_2, R.id.trip_types_3, R.id.trip_types_4, R.id.trip_types_5);
			}

		}),

	SERVICE(App.getInstance().getString(R.string.cat_service), R.drawable.orange_button_style, R.drawable.ic_i50_service,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				DialogBuilder dialog = new DialogBuilder(context, R.layout.dialog_service_menu);
				dialog.setCloseable(true);
				final View dialogView = dialog.getContentView();
				dialog.show();
				ViewUtils.setClickListeners(dialogView, new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							dialog.dismiss();
							final String title = ((TextView)view).getText().toString();

							// Service items call startWithMileage and pass the tapped text in the
							// slot where the other branches pass the category title, with null
							// after it.
							if (view.getId() == R.id.service_types_1)
							{
								FormCommonActivity.startWithMileage(context, "service", "1", title, null, R.drawable.bg_service);

							}
							else if (view.getId() == R.id.service_types_2)
							{
								FormCommonActivity.startWithMileage(context, "service", "2", title, null, R.drawable.bg_service);

							}
							else if (view.getId() == R.id.service_types_3)
							{
								FormCommonActivity.startWithMileage(context, "service", "3", title, null, R.drawable.bg_service);

							}
							else if (view.getId() == R.id.service_types_4)
							{
								FormCommonActivity.startWithMileage(context, "service", "4", title, null, R.drawable.bg_service);

							}
							else if (view.getId() == R.id.service_types_5)
							{
								FormCommonActivity.startWithMileage(context, "service", "5", title, null, R.drawable.bg_service);

							}
							else if (view.getId() == R.id.service_types_6)
							{
								FormCommonActivity.startWithMileage(context, "service", "6", title, null, R.drawable.bg_service);

							}
							else if (view.getId() == R.id.find_out_cost_of_repairs)
							{
								// This item leaves the expense forms and opens the repair cost
								// screen instead.
								Intent intent = new Intent(context, AutoRepairActivity.class);
								context.startActivity(intent);

							}
							else if (view.getId() == R.id.dtp)
							{

							}
						}
					}, R.id.service_types_2, R.id.service_types_4, R.id.service_types_1,
					R.id.service_types_6, R.id.service_types_3, R.id.service_types_5,
					R.id.find_out_cost_of_repairs, R.id.dtp);
			}

		}),

	FINANCE(App.getInstance().getString(R.string.cat_finance), R.drawable.vinous_button_style, R.drawable.ic_i50_finance,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				DialogBuilder dialog = new DialogBuilder(context, R.layout.dialog_finance_menu);
				dialog.setCloseable(true);
				final View dialogView = dialog.getContentView();
				dialog.show();
				ViewUtils.setClickListeners(dialogView, new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							dialog.dismiss();
							final String title = ((TextView)view).getText().toString();

							// Same mapping scheme as TRIP, with seven codes; for example
							// finance_types_6 gives "6".
							final String financeType =
								(view.getId() == R.id.finance_types_1 ? "1" :
									(view.getId() == R.id.finance_types_2 ? "2" :
									 (view.getId() == R.id.finance_types_3 ? "3" :
										(view.getId() == R.id.finance_types_4 ? "4" :
										 (view.getId() == R.id.finance_types_5 ? "5" :
											(view.getId() == R.id.finance_types_6 ? "6" :
											 (view.getId() == R.id.finance_types_7 ? "7" : "")))))));

							// these menu items open nothing
							if (TextUtils.isEmpty(financeType)
								&& (view.getId() == R.id.help_buy_car || view.getId() == R.id.discount_for_insurance))
							{
								return;
							}
							// Reached with a non-empty code for finance_types_1 to 7.
							FormCommonActivity.startForCreate(context, "finance", financeType, context.getString(R.string.cat_finance), title, R.drawable.bg_finance);
						}
					}, R.id.finance_types_2, R.id.finance_types_6, R.id.finance_types_7,
					R.id.finance_types_3, R.id.finance_types_1, R.id.help_buy_car,
					R.id.finance_types_4, R.id.finance_types_5, R.id.discount_for_insurance);
			}

		}),

	OTHER(App.getInstance().getString(R.string.cat_other), R.drawable.cyan_button_style, R.drawable.ic_i50_other,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				DialogBuilder dialog = new DialogBuilder(context, R.layout.dialog_other_menu);
				dialog.setCloseable(true);
				final View dialogView = dialog.getContentView();
				dialog.show();
				ViewUtils.setClickListeners(dialogView, new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							dialog.dismiss();
							final String title = ((TextView)view).getText().toString();

							// Codes here are "7", "8", "9" and "99", matching the OTHER_n
							// shortcuts below.
							String otherType = (view.getId() == R.id.other_types_7 ? "7"
								: (view.getId() == R.id.other_types_8 ? "8"
								:
								(view.getId() == R.id.other_types_9 ? "9"
								:
								(view.getId() == R.id.other_types_99 ? "99"
								:
								"")))
								);

							// The category title comes from all_other rather than cat_other, and 0
							// is passed where the other categories pass a background drawable.
							FormCommonActivity.startForCreate(context, "other", otherType, context.getString(R.string.all_other), title, 0);
						}
					}, R.id.other_types_7, R.id.other_types_8, R.id.other_types_9, R.id.other_types_99);

			}

		}),


	/**
	 * The shortcut constants skip the submenu and open one form type directly. Their titles carry
	 * a "+" prefix, which getPlainTitle strips.
	 */
	TRIP_1("+" + App.getInstance().getString(R.string.trip_types_1), R.drawable.pink_button_style, R.drawable.ic_i50_park,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "trip", "1", context.getString(R.string.cat_trip), App.getInstance().getString(R.string.trip_types_1), R.drawable.bg_trip);
			}
		}),

	TRIP_2("+" + App.getInstance().getString(R.string.trip_types_2), R.drawable.pink_button_style, R.drawable.ic_i50_park,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "trip", "2", context.getString(R.string.cat_trip), App.getInstance().getString(R.string.trip_types_2), R.drawable.bg_trip);
			}
		}),

	TRIP_3("+" + App.getInstance().getString(R.string.trip_types_3), R.drawable.pink_button_style, R.drawable.ic_i50_park,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "trip", "3", context.getString(R.string.cat_trip), App.getInstance().getString(R.string.trip_types_3), R.drawable.bg_trip);
			}
		}),

	TRIP_4("+" + App.getInstance().getString(R.string.trip_types_4), R.drawable.pink_button_style, R.drawable.ic_i50_park,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "trip", "4", context.getString(R.string.cat_trip), App.getInstance().getString(R.string.trip_types_4), R.drawable.bg_trip);
			}
		}),

	TRIP_5("+" + App.getInstance().getString(R.string.trip_types_5), R.drawable.pink_button_style, R.drawable.ic_i50_park,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "trip", "5", context.getString(R.string.cat_trip), App.getInstance().getString(R.string.trip_types_5), R.drawable.bg_trip);
			}
		}),

	/**
	 * The constants appear in the order 2, 1, 3, 4, 6, 5. values(), getAll and getTitles follow
	 * declaration order, so reordering changes the index each title sits at.
	 */
	SERVICE_2("+" + App.getInstance().getString(R.string.service_types_2), R.drawable.orange_button_style, R.drawable.ic_i50_service,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "service", "2", context.getString(R.string.cat_service), App.getInstance().getString(R.string.service_types_2), R.drawable.bg_service);
			}
		}),

	SERVICE_1("+" + App.getInstance().getString(R.string.service_types_1), R.drawable.orange_button_style, R.drawable.ic_i50_service,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "service", "1", context.getString(R.string.cat_service), App.getInstance().getString(R.string.service_types_1), R.drawable.bg_service);
			}
		}),

	SERVICE_3("+" + App.getInstance().getString(R.string.service_types_3), R.drawable.orange_button_style, R.drawable.ic_i50_service,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "service", "3", context.getString(R.string.cat_service), App.getInstance().getString(R.string.service_types_3), R.drawable.bg_service);
			}
		}),

	SERVICE_4("+" + App.getInstance().getString(R.string.service_types_4), R.drawable.orange_button_style, R.drawable.ic_i50_service,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "service", "4", context.getString(R.string.cat_service), App.getInstance().getString(R.string.service_types_4), R.drawable.bg_service);
			}
		}),

	SERVICE_6("+" + App.getInstance().getString(R.string.service_types_6), R.drawable.orange_button_style, R.drawable.ic_i50_service,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "service", "6", context.getString(R.string.cat_service), App.getInstance().getString(R.string.service_types_6), R.drawable.bg_service);
			}
		}),

	SERVICE_5("+" + App.getInstance().getString(R.string.service_types_5), R.drawable.orange_button_style, R.drawable.ic_i50_service,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "service", "5", context.getString(R.string.cat_service), App.getInstance().getString(R.string.service_types_5), R.drawable.bg_service);
			}
		}),

	/**
	 * FINANCE has no shortcut for code "1".
	 */
	FINANCE_2("+" + App.getInstance().getString(R.string.finance_types_2), R.drawable.vinous_button_style, R.drawable.ic_i50_finance,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "finance", "2", context.getString(R.string.cat_finance), App.getInstance().getString(R.string.finance_types_2), R.drawable.bg_finance);
			}
		}),

	FINANCE_3("+" + App.getInstance().getString(R.string.finance_types_3), R.drawable.vinous_button_style, R.drawable.ic_i50_finance,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "finance", "3", context.getString(R.string.cat_finance), App.getInstance().getString(R.string.finance_types_3), R.drawable.bg_finance);
			}
		}),

	FINANCE_4("+" + App.getInstance().getString(R.string.finance_types_4), R.drawable.vinous_button_style, R.drawable.ic_i50_finance,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "finance", "4", context.getString(R.string.cat_finance), App.getInstance().getString(R.string.finance_types_4), R.drawable.bg_finance);
			}
		}),

	FINANCE_6("+" + App.getInstance().getString(R.string.finance_types_6), R.drawable.vinous_button_style, R.drawable.ic_i50_finance,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "finance", "6", context.getString(R.string.cat_finance), App.getInstance().getString(R.string.finance_types_6), R.drawable.bg_finance);
			}
		}),

	FINANCE_5("+" + App.getInstance().getString(R.string.finance_types_5), R.drawable.vinous_button_style, R.drawable.ic_i50_finance,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "finance", "5", context.getString(R.string.cat_finance), App.getInstance().getString(R.string.finance_types_5), R.drawable.bg_finance);
			}
		}),

	FINANCE_7("+" + App.getInstance().getString(R.string.finance_types_7), R.drawable.vinous_button_style, R.drawable.ic_i50_finance,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "finance", "7", context.getString(R.string.cat_finance), App.getInstance().getString(R.string.finance_types_7), R.drawable.bg_finance);
			}
		}),

	/**
	 * As with OTHER, 0 is passed for the background, but the category title here is cat_other.
	 */
	OTHER_7("+" + App.getInstance().getString(R.string.other_types_7), R.drawable.cyan_button_style, R.drawable.ic_i50_other,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "other", "7", context.getString(R.string.cat_other), App.getInstance().getString(R.string.other_types_7), 0);
			}
		}),

	OTHER_8("+" + App.getInstance().getString(R.string.other_types_8), R.drawable.cyan_button_style, R.drawable.ic_i50_other,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "other", "8", context.getString(R.string.cat_other), App.getInstance().getString(R.string.other_types_8), 0);
			}
		}),

	OTHER_9("+" + App.getInstance().getString(R.string.other_types_9), R.drawable.cyan_button_style, R.drawable.ic_i50_other,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "other", "9", context.getString(R.string.cat_other), App.getInstance().getString(R.string.other_types_9), 0);
			}
		}),

	OTHER_99("+" + App.getInstance().getString(R.string.other_types_99), R.drawable.cyan_button_style, R.drawable.ic_i50_other,
		new ActionHandler()
		{
			@Override
			public void handle(Context context)
			{
				FormCommonActivity.startForCreate(context, "other", "99", context.getString(R.string.cat_other), App.getInstance().getString(R.string.other_types_99), 0);
			}
		})

	;

	/**
	 * Public and assigned only in the constructor. Shortcut titles include the "+" prefix.
	 */
	public String title;
	public int iconRes;
	public int buttonStyle;
	/**
	 * Package-private; outside callers go through run.
	 */
	ActionHandler action;

	MainButton(String title, int buttonStyle, int iconRes, ActionHandler action)
	{
		this.title = title;
		this.buttonStyle = buttonStyle;
		this.iconRes = iconRes;
		this.action = action;
	}

	/**
	 * Returns constants in declaration order, which is the order getTitles uses.
	 */
	public static MainButton[] getAll()
	{
		return MainButton.values();
	}

	/**
	 * Maps a slot id to its button. Null or empty gives null. A stored name wins over the
	 * defaults; for example, if "config_BUTTON2" holds "TRIP_1", TRIP_1 is returned instead of
	 * PETROL.
	 */
	public static MainButton resolve(String buttonId)
	{
		if (TextUtils.isEmpty(buttonId)) return null;

		String strBtn = App.getSettings().getString("config_" + buttonId);
		if (!TextUtils.isEmpty(strBtn))
		{
			// valueOf throws IllegalArgumentException if the stored text is not a current constant
			// name, so renaming a constant breaks any saved slot holding the old name.
			return MainButton.valueOf(strBtn);
		}
		else
		{
			// defaults for buttons that were never configured
			if (buttonId.equals("BUTTON1"))
			{
				return WASH;
			}
			if (buttonId.equals("BUTTON2"))
			{
				return PETROL;
			}
			if (buttonId.equals("BUTTON3"))
			{
				return TRIP;
			}
			if (buttonId.equals("BUTTON4"))
			{
				return SERVICE;
			}
			if (buttonId.equals("BUTTON5"))
			{
				return FINANCE;
			}
		}
		// Reached for any slot id outside BUTTON1 to BUTTON5 that has no stored value.
		return null;
	}

	/**
	 * titles[i] belongs to values()[i], so a picker can map a chosen index back through getAll().
	 */
	public static String[] getTitles()
	{
		MainButton[] buttons = getAll();
		String[] titles = new String[buttons.length];
		for (int i = 0; i < buttons.length; i++)
		{
			titles[i] = buttons[i].title;
		}
		return titles;
	}

	/**
	 * True as soon as any one of the five slots has a stored key, even if the others fall back to
	 * defaults.
	 */
	public static boolean hasConfigured()
	{
		return App.getSettings().contains("config_BUTTON1")
			|| App.getSettings().contains("config_BUTTON2")
			|| App.getSettings().contains("config_BUTTON3")
			|| App.getSettings().contains("config_BUTTON4")
			|| App.getSettings().contains("config_BUTTON5");
	}

	/**
	 * After removal, resolve returns the built-in defaults for all five slots.
	 */
	public static void resetConfig()
	{
		App.getSettings().remove("config_BUTTON1");
		App.getSettings().remove("config_BUTTON2");
		App.getSettings().remove("config_BUTTON3");
		App.getSettings().remove("config_BUTTON4");
		App.getSettings().remove("config_BUTTON5");
	}

	/**
	 * Removes every "+" character, not only the leading one: "+Parking" becomes "Parking", and any
	 * "+" inside the resource text is dropped too. A null title gives "".
	 */
	public String getPlainTitle()
	{
		if (title == null) return "";
		else return title.replace("+", "");
	}

	/**
	 * Delegates to the constant's handler. Dialog-based handlers need a Context able to show a
	 * dialog.
	 */
	public void run(Context context)
	{
		action.handle(context);
	}

	/**
	 * Stores name(), the exact form resolve passes to valueOf. For example,
	 * WASH.saveConfig("BUTTON3") makes resolve("BUTTON3") return WASH.
	 */
	public void saveConfig(String buttonId)
	{
		App.getSettings().putString("config_" + buttonId, name());
	}

	/**
	 * Each constant supplies an anonymous implementation; handle receives the caller's Context and
	 * starts an activity or shows a menu.
	 */
	public interface ActionHandler
	{
		public void handle(Context context);
	}
}
