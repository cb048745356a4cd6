/*
 * Builds event-matching rules from JSON and tests AdsEvent instances against them. A filter
 * matches when the event name equals its event field and every constraint listed under constraints
 * also matches. The static factories turn a JSON array, or an object holding one under filters,
 * into a list of filters.
 */
package com.elravo.giservices.utils;

import com.elravo.giservices.stats.AdsEvent;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GIEventFilter
{
	public List<EventConstraint>	mConstrains;
	public String					mEvent;
	public String					mCustomData;

	public GIEventFilter( JSONObject json )
	{
		mConstrains = new LinkedList<>();

		try
		{
			mEvent = json.getString("event");

			if ( json.has("constraints") )
			{
				JSONArray constraints = json.getJSONArray("constraints");
				for ( int i = 0; i < constraints.length(); ++i )
				{
					// One entry may carry event_type, attribute and metric keys together, and each
					// adds its own constraint. The attribute and metric constraints both read the
					// shared value key.
					JSONObject and = constraints.getJSONObject( i );

					if ( and.has("event_type") )
						mConstrains.add( new EventTypeConstraint( and.getString("event_type") ) );

					if ( and.has("attribute") )
						mConstrains.add( new AttributeConstraint( and.getString("attribute"), and.getString("value") ) );

					if ( and.has("metric") )
						mConstrains.add( new MetricConstraint( and.getString("metric"), and.getInt("value") ) );
				}
			}

			if ( json.has("custom_data") )
				mCustomData = json.getString( "custom_data" );
		}
		catch (Exception e)
		{
			// A failure stops loading but keeps the constraints added so far. If event itself was
			// missing, mEvent stays null and DoesMatch never succeeds.
			GILogger.e("GIEventFilter: failed to load filter, exception: " + e.getMessage());
		}
	}

	static public List<GIEventFilter> CreateFromJSONArray( JSONArray filters )
	{
		List<GIEventFilter> result = new LinkedList<>();

		try
		{
			if ( filters != null )
			{
				// A bad entry ends the loop, so the list holds only the filters built before it. A
				// null array gives an empty list.
				for (int i = 0; i < filters.length(); ++i)
					result.add(new GIEventFilter(filters.getJSONObject(i)));
			}
		}
		catch (Exception e)
		{
			GILogger.e("GIEventFilter: CreateFromJSONArray: exception: " + e.getMessage());
		}

		return result;
	}

	static public List<GIEventFilter> CreateFromJSONObject( JSONObject json )
	{
		List<GIEventFilter> result = new LinkedList<>();

		try
		{
			// A missing or non-array filters key is logged and gives an empty list.
			return CreateFromJSONArray(json.getJSONArray("filters"));
		}
		catch (Exception e)
		{
			GILogger.e("GIEventFilter: CreateFromJSONObject: exception: " + e.getMessage());
		}

		return result;
	}

	public interface EventConstraint
	{
		boolean matches( AdsEvent event );
	}

	public class EventTypeConstraint implements EventConstraint
	{
		protected String	eventType;

		public EventTypeConstraint( String event_type )
		{
			eventType = event_type;
		}

		@Override
		public boolean matches( AdsEvent event )
		{
			return eventType.equals( event.mEventName );
		}
	}

	public class AttributeConstraint implements EventConstraint
	{
		protected String	name, value;

		public AttributeConstraint( String name_, String value_ )
		{
			name = name_;
			value = value_;
		}

		@Override
		public boolean matches( AdsEvent event )
		{
			// Any single attribute with both the same name and the same value is enough.
			for (AdsEvent.Attribute attribute : event.mAttributes)
			{
				if ( attribute.name.equals( name ) && attribute.value.equals( value ) )
					return true;
			}

			return false;
		}
	}

	public class MetricConstraint implements EventConstraint
	{
		protected String	name;
		protected int		value;

		public MetricConstraint( String name_, int value_ )
		{
			name = name_;
			value = value_;
		}

		@Override
		public boolean matches( AdsEvent event )
		{
			for (AdsEvent.Metric metric : event.mMetrics)
			{
				// A metric within 0.1 of the configured integer counts as equal.
				if ( metric.name.equals( name ) && Math.abs( metric.value - value ) < 0.1 )
					return true;
			}

			return false;
		}
	}

	/**
	 * Constraints are ANDed in list order, and the first failure returns false.
	 */
	public boolean DoesMatch( AdsEvent event )
	{
		if ( !event.mEventName.equals( mEvent ) )
			return false;

		for ( EventConstraint constraint : mConstrains )
		{
			if ( !constraint.matches( event ) )
				return false;
		}

		return true;
	}
}
