/*
 * Serves event-log reports over HTTP. doGet authenticates the caller, picks a handler from the
 * Type parameter, and most handlers then read the period, log type and filter parameters and build
 * a DOM under a LOGINFO root before rendering it through a per-language XSL stylesheet. The
 * handlers produce a paged record list, a bar chart, a top-ten list, a single record, a CSV
 * download, or a stream of a record file saved earlier. Per-request state lives in instance
 * fields, so the call order matters: doGet sets out and the language first, getPeriodInfo runs
 * before getRecordType, and createDocument runs before any node is appended. The url field gathers
 * each parameter a request used, so navigation and drill-down links rebuild the same report.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xalan.xpath.XString;
import org.apache.xalan.xpath.xdom.XercesLiaison;
import org.apache.xalan.xslt.XSLTInputSource;
import org.apache.xalan.xslt.XSLTProcessor;
import org.apache.xalan.xslt.XSLTProcessorFactory;
import org.apache.xalan.xslt.XSLTResultTarget;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SingleThreadModel makes the container pass at most one request at a time through an instance,
 * which is what lets the per-request fields below be shared across the helper methods.
 */
public class LOGParser extends HttpServlet implements SingleThreadModel
{
	/**
	 * Response stream taken in doGet; doOutput and DisplayErrorMsg write to it, so it must be set
	 * before either runs.
	 */
	private ServletOutputStream out;

	private String m_strXMLFile = "";
	private String m_strLang = "";
	private String m_strCodeBase = "";
	/**
	 * Timezone used by getDate for the current-date defaults; doGet sets it to the JVM default on
	 * every request.
	 */
	private TimeZone m_timezone;

	/**
	 * Report start at local midnight, set by getPeriodInfo; a null result from getDate means the
	 * request has already been answered with an error page.
	 */
	private GregorianCalendar m_startDate;
	/**
	 * Only refreshed for BYRANGE requests; other report types pass whatever value it already holds
	 * to header and the scanners.
	 */
	private GregorianCalendar m_endDate;
	/**
	 * Period code: 0 daily, 1 monthly, 2 last seven days, 3 by range, as mapped in
	 * getReportPeriod.
	 */
	private int m_reportFreq = 0;
	private Locale m_locale = Locale.getDefault();
	/**
	 * The "search" bundle, loaded in getRecordType; keys are the record type, an underscore and a
	 * property name.
	 */
	private ResourceBundle m_searchProperties;
	private String m_recordType;
	/**
	 * Report DOM built per request under the LOGINFO element held in m_loginfo; handlers set it to
	 * null after output.
	 */
	private Document doc;
	private Node m_loginfo;
	/**
	 * Query string that each step extends with "&name=value"; doGet resets it to the Type and Lang
	 * parameters.
	 */
	private String url;

    /**
     * On failure the stack trace is printed and doc keeps its earlier value, which is null after
     * any handler has finished.
     */
    private void createDocument()
    {
       try
       {
          doc = (new XercesLiaison()).createDocument();
          m_loginfo = doc.createElement("LOGINFO");
          doc.appendChild(m_loginfo);
       }
       catch (Exception e)
       {e.printStackTrace();}
    }

	/**
	 * Adds <name>value</name> under node; callers pass doc or a second document such as the record
	 * output document.
	 */
	private void appendValue(Document doc, Node node,String name,String value)
	{
		Node child = doc.createElement(name);
		node.appendChild(child);
		child.appendChild(doc.createTextNode(value));
	}

	private void appendValue(Node node,String name,String value)
	{
	   appendValue(doc,node,name,value);
	}

	/**
	 * Reads the value from the record under the same key that names the element.
	 */
	private void appendValue(Node node,String name,Hashtable record)
	{
	   appendValue(node,name,(String)record.get(name));
	}

	/**
	 * Pads to two digits for the stylesheets, so 7 becomes "07" and 12 stays "12"; values of 10 or
	 * more pass through unchanged.
	 */
	private String twodno(int no)
    {
   	  	if (no<10)
   			return "0"+no;
   		else
   			return ""+no;
   	}

	/**
	 * Builds the query fragment read back by getStartDate; the month is one-based, so a Calendar
	 * month of 2 is sent as startmonth=3.
	 */
	String getStartDateUrl(GregorianCalendar date)
	{
		String s="";
		s += "startdate" + "=" + date.get(Calendar.DATE);
		s += "&" + "startmonth" + "=" + (date.get(Calendar.MONTH)+1);
		s += "&" + "startyear" + "=" + date.get(Calendar.YEAR);
		return s;
	}

	/**
	 * Same form as getStartDateUrl, under the enddate, endmonth and endyear names that getEndDate
	 * reads.
	 */
	String getEndDateUrl(GregorianCalendar date)
	{
		String s="";
		s += "enddate" + "=" + date.get(Calendar.DATE);
		s += "&" + "endmonth" + "=" + (date.get(Calendar.MONTH)+1);
		s += "&" + "endyear" + "=" + date.get(Calendar.YEAR);
		return s;
	}

   /**
    * Describes one navigation target, giving its date fields and a URL that reloads the same
    * report with this date as the new start.
    */
   private void appendDateUrl(Node node,GregorianCalendar date,String url)
   {
   	appendValue(node,"HOUR",twodno(date.get(Calendar.HOUR)));
   	appendValue(node,"MINUTE",twodno(date.get(Calendar.MINUTE)));
   	appendValue(node,"SECOND",twodno(date.get(Calendar.SECOND)));

   	appendValue(node,"DAY",twodno(date.get(Calendar.DATE)));
   	appendValue(node,"MONTH",twodno(date.get(Calendar.MONTH)+1));
   	appendValue(node,"YEAR",twodno(date.get(Calendar.YEAR)));

   	// The fragment is built on the local copy, so each call extends the caller's url once and the
   	// url field is left unchanged.
   	url += "&"+getStartDateUrl(date);
   	appendValue(node,"URL",url);
   }

   /**
    * The prefix lets the same layout serve the start date (empty prefix) and the range end
    * (ENDHOUR, ENDDAY and so on).
    */
   private void appendDate(String prefix,Node node,GregorianCalendar date)
   {
   	appendValue(node,prefix+"HOUR",twodno(date.get(Calendar.HOUR)));
   	appendValue(node,prefix+"MINUTE",twodno(date.get(Calendar.MINUTE)));
   	appendValue(node,prefix+"SECOND",twodno(date.get(Calendar.SECOND)));

   	appendValue(node,prefix+"DAY",twodno(date.get(Calendar.DATE)));
   	appendValue(node,prefix+"MONTH",twodno(date.get(Calendar.MONTH)+1));
   	appendValue(node,prefix+"YEAR",twodno(date.get(Calendar.YEAR)));
   }

	private void header(Node loginfo, GregorianCalendar start, GregorianCalendar end, int reportFreq)
	{
		Element header = doc.createElement("HEADER");
		loginfo.appendChild(header);

		appendDate("",header,start);
   	    // Only codes 0 to 3 add a PERIOD element; BYRANGE also adds the end date, since it is the
   	    // only mode where m_endDate is read fresh.
   	    switch (reportFreq)
            {
   	         case 0: appendValue(header,"PERIOD","DAY");
   	                 break;
   	         case 1: appendValue(header,"PERIOD","MONTH");
   	                 break;
   	         case 2: appendValue(header,"PERIOD","LAST7DAYS");
   	                 break;
   	         case 3: appendValue(header,"PERIOD","PERIOD");
   	                 appendDate("END",header,end);
   	                 break;
            }
   	    appendValue(header,"LOGTYPE",m_recordType);
	}

	/**
	 * Calendar.add shifts the value and getTime forces the calendar to recompute its fields at
	 * once, so later get calls see the new date.
	 */
	private void rollDate(GregorianCalendar d,int period,int no)
	{
		d.add(period,no);
		d.getTime();
	}

	/**
	 * The parameter named m_startDate shadows the field; only the passed calendar is read, and it
	 * is cloned so the report start is not moved.
	 */
	private void navigation(Node loginfo,GregorianCalendar m_startDate, int freq,String url)
	{
		Node navigation = doc.createElement("NAVIGATION");
		loginfo.appendChild(navigation);

		String p;
		//Calculate next and previous periods
		if (freq!=3) //if by range no point in paging
		{
   		   GregorianCalendar prevPeriod = (GregorianCalendar)m_startDate.clone();
   		   GregorianCalendar nextPeriod = (GregorianCalendar)m_startDate.clone();

   		   // Daily moves one day each way. Monthly moves one month: a start of day 1 of month 3
   		   // gives day 1 of month 2 and day 1 of month 4.
   		   if (freq==0) //Daily
            {
   		       rollDate(prevPeriod,Calendar.DATE,-1);
            rollDate(nextPeriod,Calendar.DATE,+1);
            p = "DAY";
   	      } else
            if (freq==2) //last 7 days
            {
    			// Seven one-day steps leave each link a full week from the current start, matching
    			// the seven-sample LAST7DAYS window.
    			for (int i = 0; i < 7; i++)  //Move both periods by seven days
    			{
                   rollDate(prevPeriod,Calendar.DATE,-1);
                   rollDate(nextPeriod,Calendar.DATE,+1);
    			}
   	            p = "LAST7DAYS";
   	      }
   	      else //month
   	      {
                 rollDate(prevPeriod,Calendar.MONTH,-1);
                 rollDate(nextPeriod,Calendar.MONTH,+1);
                 p = "MONTH";
   	      }

   	      Element prev = doc.createElement("PREVPERIOD");
   	      Element next = doc.createElement("NEXTPERIOD");

   	      navigation.appendChild(prev);
   	      navigation.appendChild(next);

		  // Both links get the same base url, so any filter parameters in it carry over to the
		  // neighbouring period.
		  appendDateUrl(prev,prevPeriod,url);
		  appendDateUrl(next,nextPeriod,url);
		  appendValue(next,"PERIOD",p);
          appendValue(prev,"PERIOD",p);
		}
    }

    /**
     * The stylesheet path is base/lang/xsl; if it resolves outside the XSL base, no headers or
     * body are written at all.
     */
    private void doOutput(HttpServletResponse response, String lang,String xsl)
    {
        String xslBase = WSServletUtils.getXSLFilePath();
        String xslPath = xslBase+"/"+lang+"/"+xsl;
        if (!isInsideBase(xslBase,xslPath))
           return;
        response.setContentType("text/html");
       	response.setHeader("Cache-Control","no-cache"); //HTTP 1.1
        response.setHeader("Pragma","no-cache"); //HTTP 1.0

        try
        {
           XSLTProcessor processor = XSLTProcessorFactory.getProcessor();
           XSLTInputSource input = new XSLTInputSource(doc);
           XSLTInputSource stylesheet = new XSLTInputSource(xslPath);
           XSLTResultTarget result = new XSLTResultTarget(out);
   	       // The language is passed as the stylesheet parameter Lang so that templates can pick
   	       // localized text.
   	       processor.setStylesheetParam("Lang",new XString(lang));
           processor.process(input,stylesheet,result);
   	       // The footer goes after the transformed body on the same stream.
   	       out.print(WSServletUtils.getHTMLFooter());
        }
        catch (Exception e)
        {e.printStackTrace();}
    }

	/**
	 * Compares canonical paths, which resolves ".." and symbolic links. The separator is appended
	 * before the prefix test, so "/x/xsl/en" is inside "/x/xsl" but "/x/xslother" is not.
	 */
	static boolean isInsideBase(String base, String path)
	{
		try
		{
			String b = new File(base).getCanonicalPath();
			String p = new File(path).getCanonicalPath();
			return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		}
		catch (IOException e)
		{
			// Any path that cannot be resolved counts as outside the base.
			return false;
		}
	}

	/**
	 * Maps the Type parameter to a handler code for doGet; matching is case-sensitive, and any
	 * other text returns 0, the event log report.
	 */
	int getTypeFromString(String type)
	{
        if (type.equals("Top"))
        {
        	return 2;
        }
        else
        if (type.equals("Chart"))
 		   {
        return 1;
        }
        else
        if (type.equals("CSV"))
 		   {
        return 3;
        }
        else
        if (type.equals("RECORD"))
        {
        	return 4;
        }
        else
        if (type.equals("LOGFILE"))
        {
 		   	return 5;
 		   }

        	return 0; //event log report
	}

	/**
	 * Must run after getPeriodInfo, because it appends the log parameter to url and the navigation
	 * links depend on that order.
	 */
	private boolean getRecordType(HttpServletRequest request)
	{
	   m_recordType =  request.getParameter("log");
	   url += "&"+"log"+"="+ URLEncoder.encode(m_recordType);

	   try
	   {
          // The bundle lookup throws when it is not found, so in practice false is returned
          // through the catch path.
          m_searchProperties = ResourceBundle.getBundle("search");
          if (null!=m_searchProperties)
          	return true;
	   }
	   catch (Exception e)
	   {}
	   {
	   	  return false;
	   }
	}

	/**
	 * A missing freq counts as MONTHLY, while any unrecognized value falls back to DAILY; each
	 * branch records the chosen name in url.
	 */
	private int getReportPeriod(HttpServletRequest request)
	{
		String f = request.getParameter("freq");
        if (null==f) f = "MONTHLY";

		if (f.equals("DAILY"))
		{
			url += "&"+"freq"+"="+URLEncoder.encode("DAILY");
			return 0;
		}
		else
		if (f.equals("LAST7DAYS"))
		{
			url += "&"+"freq"+"="+URLEncoder.encode("LAST7DAYS");
			return 2;
		}
		else
		if (f.equals("MONTHLY"))
		{
			url += "&"+"freq"+"="+URLEncoder.encode("MONTHLY");
			return 1;
		}
		else
		if (f.equals("BYRANGE"))
		{
			url += "&"+"freq"+"="+URLEncoder.encode("BYRANGE");
			return 3;
		}
		else
		{
		   url += "&"+"freq"+"="+URLEncoder.encode("DAILY");
		   return 0;
		}
	}

	/**
	 * Missing or empty fields default to today in m_timezone. Monthly reports force day 1, which
	 * is why m_reportFreq must be set before this runs.
	 */
	GregorianCalendar getDate(HttpServletRequest request,HttpServletResponse response,
	                          String sday,String smonth,String syear)
	{
       GregorianCalendar new_sdate = new GregorianCalendar(m_timezone);
       new_sdate.setTime(new Date());

       int month,year,day;

       try
       {
   		  if (smonth==null || smonth.equals(""))
             month = new_sdate.get(Calendar.MONTH)+1;
          else
   		     month = Integer.parseInt(smonth);

          if (syear==null || syear.equals(""))
             year = new_sdate.get(Calendar.YEAR);
          else
   		     year = Integer.parseInt(syear);

          if (m_reportFreq==1) //month
   		     day = 1;
          else //all other freq
   		     if (sday==null || sday.equals(""))
                 day = new_sdate.get(Calendar.DAY_OF_MONTH);
              else
                 day = Integer.parseInt(sday);
       }
       catch (NumberFormatException e1)
       {
          // The error page has already been written to out, so a null result tells callers to stop
          // without writing more.
          DisplayErrorMsg(request,response,loadString("date_error"),
                          loadString("InvalidDate"));
       	  return null;
       }

       try
       {
          // With leniency off, getTime rejects out-of-range fields; day 31 of month 2 throws
          // IllegalArgumentException instead of rolling over into month 3.
          new_sdate.setLenient(false);
          new_sdate.set(year,month-1,day,0,0,0);
          new_sdate.set(Calendar.MILLISECOND,0);
          // Called only for its validation side effect; the calendar is returned at midnight with
          // milliseconds cleared.
          new_sdate.getTime();
          return new_sdate;
       }
       catch (IllegalArgumentException e2)
       {
          DisplayErrorMsg(request,response,loadString("date_error"),
                          loadString("InvalidDate"));
       	  return null;
       }
    }

	Calendar getStartDate(HttpServletRequest request,HttpServletResponse response)
	{
	   m_startDate = getDate(request,response,request.getParameter("startdate"),
	                                          request.getParameter("startmonth"),
	                                          request.getParameter("startyear"));
	   return m_startDate;
	}

	Calendar getEndDate(HttpServletRequest request,HttpServletResponse response)
	{
	   m_endDate = getDate(request,response,request.getParameter("enddate"),
	                                        request.getParameter("endmonth"),
	                                        request.getParameter("endyear"));
	   return m_endDate;
	}


	/**
	 * Returns false once an error page has been written. The frequency is read first because
	 * getDate depends on it.
	 */
	boolean getPeriodInfo(HttpServletRequest request,HttpServletResponse response)
	{
	   m_reportFreq = getReportPeriod(request);
	   if (null==getStartDate(request,response))
	   	  return false;
	   // Only range reports read an end date and check that it does not come before the start; an
	   // equal end and start is accepted.
	   if (m_reportFreq == 3) //by range
	   {
	   	  if (null==getEndDate(request,response))
           {
          	return false;
           }

        if (m_endDate.before(m_startDate))
	    {
	   	   DisplayErrorMsg(request,response,loadString("date_error"),
	   	                   loadString("endbeforstart"));
	   	   return false;
	    }
	   }

       return true;
	}

	/**
	 * Looks up m_recordType plus "_" plus type, so a record type of SCAN with SORTFIELD reads
	 * "SCAN_SORTFIELD"; a missing key or bundle gives null.
	 */
	private String getSearchProperty(String type,ResourceBundle bundle)
	{
		try
            {
		   String tmp = m_recordType+"_"+type;
		   return bundle.getString(tmp);
		}
		catch (Exception e3)
		{return null;}
	}

	//----------------------------------------------------------------------------------
	//
	//	NAME:
	//		doTop
	//
	//	DESCRIPTION:
	//		Servlet function that conducts a Top X report
	//
	//----------------------------------------------------------------------------------
	private void doTop(HttpServletRequest request,HttpServletResponse response,String lang)
	{
       String names="",values="";
       // Each check writes its own error page, so the handler only returns.
       if (false==getPeriodInfo(request,response)) return;
       if (false==getRecordType(request)) return;

	   // A null sort field is passed on as is when no key is configured for this record type.
	   String sortField = getSearchProperty("SORTFIELD",m_searchProperties);

	   createDocument();
	   header(m_loginfo, m_startDate, m_endDate, m_reportFreq);


    // 10 is the number of entries and must stay in step with the loop bound and the i!=9 test
    // below. A comma follows a name only when another name comes after it.
    TopVirus wvTop10 = new TopVirus(m_startDate,m_endDate,m_reportFreq,10,sortField);
	   // The returned filter fragment is kept apart from url so that it can be added to the
	   // navigation links once.
	   String f = setFilter(request,wvTop10,""); //filter


	   // Filters must be applied before scanPeriod, which appears to count the matching records
	   // and fill the top list.
	   if (wvTop10.scanPeriod(doc,m_loginfo)>0)
	   {
          //Create Top 10 element
	   	  Element top10 = doc.createElement("TOP");
	   	  m_loginfo.appendChild(top10);

	   	  //for each virus
		  for (int i=0;i<10;++i)
		  {
		  	 String name = wvTop10.getTopVirusName(i);
		  	 if (null!=name)
		  	 {
		  	    names += ""+name;
		  	    values += wvTop10.getTopVirusCount(i);
   		        // With counts 5, 3 and 1 for names A, B and C, this gives names "A,B,C" and values
   		        // "5,3,1" and stops at the first empty slot.
   		        if (i!=9 && null!=wvTop10.getTopVirusName(i+1))
   		        {
   			       values += ",";
   			       names += ",";
   			    }
		  	 }
		  }

		  addParam(top10,"samplelabels",names);
          addParam(top10,"samplevalues_0",values);

          // Chart settings come from TopTenVirus.xml under the record type's _PARAM key and attach
          // to the TOP element.
          new LOGConfig(doc,"TopTenVirus.xml",m_recordType+"_PARAM",lang,top10);
        wvTop10 = null;
	   }
	   else
	   {
		   setupNoData();
	   }

	   // Navigation is added after the data or the NODATA marker, so the stylesheet sees HEADER,
	   // content and then NAVIGATION.
	   navigation(m_loginfo, m_startDate ,m_reportFreq,url+f);
	   doOutput(response,lang,"LOGTopTen.xsl");
	   doc=null;
	   wvTop10=null;
	}

	//----------------------------------------------------------------------------------
	//
	// NAME:
	//		formatDailyURL
	//
	// DESCRIPTION:
	//		Formats the url for the graph drill down
	//
	//----------------------------------------------------------------------------------
    private String formatDailyURL(Calendar startDate,String lang, String nameFilter,String
    type)
    {

    	String date;
        String url = "LOGParser?";
        String parameters;

    	// Drill-down target for a bar: a start of day 5 in zero-based month 2 gives
    	// startdate=5&startmonth=3, followed by the year.
    	date = "startdate="+startDate.get(Calendar.DAY_OF_MONTH)+
   	    "&startmonth="+(startDate.get(Calendar.MONTH)+1)+
   	    "&startyear="+startDate.get(Calendar.YEAR);

   	    parameters = date+"&"+"log"+"="+URLEncoder.encode(type)+"&Lang="+lang+
   	                 "&Type=Chart&freq=DAILY"+
   	                 nameFilter;

   	    return url + parameters;
	}

	/**
	 * Builds a Type=Log link for the report's own start date with the given filter fragment
	 * appended; the day argument does not enter the URL.
	 */
	private String formatLogURL(int day, String lang, String nameFilter,String type)
	{

		GregorianCalendar startDate = m_startDate;
		String date;
		String url = "LOGParser?";
		String parameters;

		date = "startdate="+startDate.get(Calendar.DAY_OF_MONTH)+
		       "&startmonth="+(startDate.get(Calendar.MONTH)+1)+
		       "&startyear="+startDate.get(Calendar.YEAR);

		parameters = date+"&"+"log"+"="+URLEncoder.encode(type)+"&Lang="+lang+
		             "&Type=Log&freq=DAILY"+
		             nameFilter;

	    return url + parameters;
    }

	/**
	 * Only a present, non-empty parameter becomes a filter; it is applied to the filter object and
	 * appended URL-encoded to the returned fragment.
	 */
	private String setFilter(HttpServletRequest request,String param,LogFilter filter,String url)
	{
	   String attribute = request.getParameter(param);
	   if (null!=attribute && !attribute.equals(""))
	   {
          filter.setFilterAttribute(param,attribute,true);
          url = url + "&"+param+"="+URLEncoder.encode(attribute);
       }
       return url;
	}
	/**
	 * Applies the thirteen supported filter parameters in a fixed order; an empty url argument
	 * yields only the filter fragment, starting with "&" when any filter was set.
	 */
	private String setFilter(HttpServletRequest request,LogFilter filter,String url)
	{
	   url = setFilter(request,"SCANRULETYPE",filter,url);
	   url = setFilter(request,"EVENTID",filter,url);
	   url = setFilter(request,"ACTION",filter,url);
	   url = setFilter(request,"MACADDRESS",filter,url);
	   url = setFilter(request,"OSPLATFORM",filter,url);
	   url = setFilter(request,"OSVERSION",filter,url);
	   url = setFilter(request,"SCANRULE",filter,url);
	   url = setFilter(request,"COMPUTERNAME",filter,url);
	   url = setFilter(request,"USERNAME",filter,url);
	   url = setFilter(request,"IPADDRESS",filter,url);
	   url = setFilter(request,"SUBSYSTEMNAME",filter,url);
       url = setFilter(request,"SUBSYSTEMVERSION",filter,url);
	   url = setFilter(request,"SCANNEDOBJECT",filter,url);

       // The record type is set on the filter after the attribute filters, using the bundle loaded
       // by getRecordType.
       filter.setRecordType(m_searchProperties,m_recordType);

	   return url;
	}

	/**
	 * Writes the document as indented UTF-8 XML; a line width of 0 turns off line wrapping.
	 */
	private void WriteXMLToClient(Document doc,OutputStream out)
        throws  IOException
    {
       OutputFormat    format  = new OutputFormat( "xml", "UTF-8", true );
       format.setPreserveSpace(true);
       format.setLineWidth(0);
       OutputStreamWriter coStream = new OutputStreamWriter(out,"UTF-8");
       XMLSerializer serializer = new
          XMLSerializer(coStream, format);
       serializer.serialize(doc);
    }

	private void WriteToXMLFile(Document doc, String strFileName)
	 throws java.io.IOException
	{
		OutputFormat    format  = new OutputFormat( "xml", "UTF-8", true );
		format.setPreserveSpace(true);
		format.setLineWidth(0);

		// try-with-resources closes the writer and then the stream, even when serialization
		// throws.
		try (FileOutputStream coStream = new FileOutputStream(strFileName);
		     OutputStreamWriter coWriter = new OutputStreamWriter(coStream,"UTF-8"))
		{
			XMLSerializer serializer = new XMLSerializer(coWriter,format);
			serializer.serialize(doc);
		}
	}

    /**
     * Streams the per-session "eventlog" file saved by a display-mode log request, then deletes
     * it, so each saved file is sent once.
     */
    private void doLogFile(HttpServletRequest request,
                 HttpServletResponse response,String lang)
    {
       WSServletUtils utils = new WSServletUtils(this,request,response);

       String fileName = WSServletUtils.getSessionPath()+
                         request.getSession().getId()+
                         WSServletUtils.getPathSeparator()+
                         "eventlog";

       // An IOException is ignored, and the file is deleted whether or not the copy succeeded.
       try
       {
          utils.OutputFile(response.getOutputStream(),fileName);
       }
       catch (IOException e)
       {}
       (new File(fileName)).delete();
    }

    /**
     * Debug dump of a DOM subtree: each text node prints as its slash-joined path, "=", then its
     * value, and at max_level the path prints after "!" without descending.
     */
    static void SendTreeToConsole(String prfx,Node n,int level,int max_level)
    {
   	   if (level>=max_level)
   	   {
   	   		System.out.println("!"+prfx);
   	   		return;
   	   }
       switch(n.getNodeType())
       {
       	  // Every non-text node, elements included, falls here and is walked child by child.
       	  default:
   	        NodeList nl = n.getChildNodes();
   	        for(int i=0; i<nl.getLength(); i++)
   	        {
   	           Node child = nl.item(i);
   	           SendTreeToConsole(prfx+child.getNodeName()+"/",child,level+1,max_level);
          	}
          	break;
   	      case Node.TEXT_NODE:
   	        System.out.println(prfx+"="+n.getNodeValue());
   	        break;
   	  }
   	}

//----------------------------------------------------------------------------------
	//
	//	NAME:
	//		doLogRequest
	//
	//	DESCRIPTION:
	//		Servlet function that displays the event log report.
	//
	//----------------------------------------------------------------------------------
	private void doLogRequest(HttpServletRequest request,HttpServletResponse
	httpResponse,String lang)
	{
	   // True when no position parameter is given: that request renders HTML and saves the records
	   // to a file, while paging requests get raw XML.
	   boolean bDisplay = false;

       if (false==getPeriodInfo(request,httpResponse)) return;
       if (false==getRecordType(request)) return;

	   createDocument();
	   header(m_loginfo, m_startDate, m_endDate, m_reportFreq);

	   String arg_position = request.getParameter("position");
       if (arg_position == null || arg_position.equals(""))
       {
          bDisplay = true; //if no position we asume we are displaying
          arg_position = "0";
       }

	   String arg_records = request.getParameter("records");
       if (arg_records == null || arg_records.equals(""))
          arg_records = "0";

	   // Both values must be numeric when present; a missing records parameter becomes 0.
	   long position = Long.parseLong(arg_position);
       long records = Long.parseLong(arg_records);

       String xmlPath = WSServletUtils.getXMLFilePath();
       String stringTablePath = xmlPath+lang+
                                WSServletUtils.m_strPathSep+"StringTables.xml";
       // The language is part of the string table path, so the path is checked to stay under the
       // XML base before it is opened.
       if (!isInsideBase(xmlPath,stringTablePath))
          return;
       STRTable stringTable = new STRTable(stringTablePath);
       try
       {
          String xmlfile = WSServletUtils.getSessionPath()+
                           request.getSession().getId()+
                           WSServletUtils.getPathSeparator()+
                           "eventlog";

  	      Document outDoc = (new XercesLiaison()).createDocument();
  		  Node rootNode = outDoc.createElement("RECORDINFO");
  	      outDoc.appendChild(rootNode);
  	      Element recordsNode = outDoc.createElement("RECORDS");
  	      rootNode.appendChild(recordsNode);
  	      // Records go into a separate RECORDINFO document, while doc keeps the header and
  	      // navigation for the HTML view.
  	      VWRecords scanner = new VWRecords(doc,m_loginfo,outDoc,recordsNode,stringTable,
  	     	                   m_startDate,m_endDate,m_reportFreq,
  	                           position,records,1000);
  	      // oldUrl holds the filters without dates and is used for the navigation links, which add
  	      // their own start date; recordUrl also pins the current dates for paging.
  	      String oldUrl = setFilter(request,scanner,url);
  	      String recordUrl = oldUrl + "&"+getStartDateUrl(m_startDate);
  	      if (m_reportFreq == 3) //by range
  	         recordUrl += "&"+getEndDateUrl(m_endDate);

  	      // A count of zero or less adds nothing to the record document.
  	      long recordCount = scanner.scanRecords();
   	      if (recordCount>0)
   	      {
    		 Element recElem = doc.createElement("LOGRECORDS");
    		 m_loginfo.appendChild(recElem);

    		 appendValue(outDoc,rootNode,"RECORDTYPE",m_recordType);
    		 appendValue(outDoc,rootNode,"NORECORDS",""+recordCount);
    		 appendValue(outDoc,rootNode,"URL",recordUrl);

             // Display mode saves the records for a later LOGFILE request and renders the page;
             // paging mode sends the record XML straight to the response.
             if (bDisplay)
             {
          	   WriteToXMLFile(outDoc,xmlfile);
       		   navigation(m_loginfo, m_startDate ,m_reportFreq,oldUrl);
    		   doOutput(httpResponse,lang,"LOGLog.xsl");
          	}
    		else
    	    	WriteXMLToClient(outDoc,
      		      httpResponse.getOutputStream());
    		outDoc = null;
   		    rootNode = null;
   		    recordsNode = null;
   	      }
   	      else
   	      if (bDisplay)
   	      {
          	 setupNoData();
       		 navigation(m_loginfo,m_startDate ,m_reportFreq,oldUrl);
    		 doOutput(httpResponse,lang,"LOGLog.xsl");
   	  	  }
      }
      catch (Exception e)
      {
         // Any failure turns into the NODATA marker, and a page is written only in display mode.
         setupNoData();
         if (bDisplay)
            doOutput(httpResponse,lang,"LOGLog.xsl");
      }
      doc=null;
   }

	/**
	 * Writes the filtered records to a per-session CSV file and then answers with a download link
	 * page instead of an XSL page.
	 */
	private void doCSV(HttpServletRequest request,HttpServletResponse response, String lang)
	{
       if (false==getPeriodInfo(request,response)) return;
       if (false==getRecordType(request)) return;

	   String xmlPath = WSServletUtils.getXMLFilePath();
	   String stringTablePath = xmlPath+lang+
	                            WSServletUtils.m_strPathSep+"StringTables.xml";
	   if (!isInsideBase(xmlPath,stringTablePath))
	      return;

	   // Layout is sessionPath/sessionId/downloads/log.csv; the downloads folder is emptied and
	   // recreated so each request holds only the latest export.
	   File sessionRoot = new File(WSServletUtils.getSessionPath(),request.getSession().getId());
	   File csvDirectory = new File(sessionRoot,"downloads");
	   File csvFile = new File(csvDirectory,"log.csv");


	   WSServletUtils.DeleteDirectory(csvDirectory,true);
	   WSServletUtils.makeAbsDirectoryPath(csvDirectory.toString());

	   try
	   {
	      // The session timeout is raised to 60*60*1000 = 3,600,000 for the download and is reset
	      // only on the failure paths below.
	      WSUIAccess.setSessionTimeout(request,60*60*1000);
	      String charSet = "ISO-8859-1";
	      // Japanese output is written as Shift-JIS; every other language uses ISO-8859-1.
	      if (lang.equalsIgnoreCase("ja")) charSet = "SJIS";
	      OutputStreamWriter an_OutputWriter = new OutputStreamWriter(new FileOutputStream(csvFile),charSet);

	      STRTable stringTable = new STRTable(stringTablePath);

	      LogFilter csv = new CSVRecords(an_OutputWriter,stringTable,
	                                  m_startDate,m_endDate,m_reportFreq,
	                                  m_recordType,lang);
          setFilter(request,csv,"");
          // Called with null arguments, since this scanner writes rows to the file instead of to a
          // DOM.
          csv.scanPeriod(null,null);
          an_OutputWriter.close();
          WSServletUtils utils = new WSServletUtils(this,request,response);
          utils.DownLoadFileViaLink("DownLoadCSVFile.html");
       }
       catch (FileNotFoundException wve)
       {
          // A file that cannot be opened ends the request with no page written, after the timeout
          // is restored.
          WSUIAccess.resetSessionTimeout(request);
       }
	   catch (IOException ioe)
	   {
	      WSUIAccess.resetSessionTimeout(request);
       }
	}

    //----------------------------------------------------------------------------------
	//
	//	NAME:
	//		addParam
	//
	//	DESCRIPTION:
	//		Adds a parameter to the supplied XML node.
	//
	//----------------------------------------------------------------------------------
    private void addParam(Node chartNode, String name, String value)
    {
    	Element param = doc.createElement("PARAM");
        chartNode.appendChild(param);

    	appendValue(param,"NAME",name);
    	appendValue(param,"VALUE",value);
    }

	//----------------------------------------------------------------------------------
	//
	//	NAME:
	//		nextDay
	//
	//	DESCRIPTION:
	//		Increments the date by one day.
	//
	//----------------------------------------------------------------------------------
    private void nextDay(GregorianCalendar c)
    {
    	// The next calendar day, so midnight stays midnight across a daylight-saving change.
    	rollDate(c,Calendar.DATE,1);
    }

    private void setupNoData()
    {
       //No graph available element.
       Element noData = doc.createElement("NODATA");
       m_loginfo.appendChild(noData);
    }

	/**
	 * Adds a GRAPH element whose PARAM children give the chart its values, labels and per-bar
	 * links; total adds a second series of repaired counts.
	 */
	private void setupGraph(VirusCounter virusCtr,String lang,String nameFilter,GregorianCalendar start,boolean total)
	{
	    // output as 'samplevalues_x' for possibly multiple series
		ArrayList<VirusStats> samples = virusCtr.getVirusStats();

		Element graph = doc.createElement("GRAPH");
		m_loginfo.appendChild(graph);

        new LOGConfig(doc,"VirusBarGraph.xml",m_recordType+"_PARAM",lang,graph);

        // Series 0 holds found counts and series 1 repaired counts, so parameter names run like
        // url_0_3 and samplevalues_1.
        int log_index=0;
		String values  = "";
		String values1  = "";
		String dates   = "";

	    for (int i=0 ; i < samples.size(); i++) //no of days/months
	    {
		    String idx = ""+i;

		    //url
		    if (m_reportFreq==0)//Daily
		    {
		        // Daily bars link to the log list for the report date; other periods link to a
		        // daily chart for the bar's own date held in start.
		        addParam(graph,"url_"+log_index+"_"+idx,formatLogURL(i,lang,nameFilter,m_recordType));
            if (total)
		          addParam(graph,"url_"+(log_index+1)+"_"+idx,formatLogURL(i,lang,nameFilter,m_recordType));
		    }
		    else
		    {
                String s = formatDailyURL(start,lang,nameFilter,m_recordType);
		        addParam(graph,"url_"+log_index+"_"+idx,s);
            if (total)
		          addParam(graph,"url_"+(log_index+1)+"_"+idx,s);
		    }

		    VirusStats stats = samples.get(i);
		    //total found
    	    long found = stats.getVirusesFound();

	    	values += found;

        if (total)
        {
    	    long repaired = stats.getVirusesRepaired();
	    	values1 += repaired;
        }

            // Daily labels are the sample index 0, 1, 2 and so on; other periods use the day of
            // the month of the bar's date.
            if (m_reportFreq==0)//Daily
  		    {
           	   dates += ""+i;
       	    }
       	    else //weekly or monthly
       	    {
       	  	   dates += ""+start.get(Calendar.DATE);
       	    }

            // No comma after the last sample, so found counts 4, 0 and 2 give "4,0,2".
            if (i != samples.size()-1)
            {
	    		values += ",";
	    		values1 += ",";
	    		dates += ",";
	    	}

	    	// Moves the caller's calendar to the next bar's date, which is why doBarGraph passes
	    	// in a clone.
	    	nextDay(start);
        }
        // Past 50 samples the labels are dropped, and an empty samplelabels parameter is still
        // written.
        if (samples.size() > 50 ) //more than 50 samples: no labels
        {
      	   dates = "";
        }
        addParam(graph,"samplevalues_"+(log_index),values);
        if (total)
            addParam(graph,"samplevalues_"+(log_index+1),values1);
	    addParam(graph,"samplelabels",dates);
	}

	//----------------------------------------------------------------------------------
	//
	//	NAME:
	//		doBarGraph
	//
	//	DESCRIPTION:
	//		Servlet function that displays a statistical bar graph report.
	//
	//----------------------------------------------------------------------------------
	private void doBarGraph(HttpServletRequest request,HttpServletResponse httpResponse,String lang)
	{
       if (false==getPeriodInfo(request,httpResponse)) return;
       if (false==getRecordType(request)) return;
       // The repaired series is drawn only for SCAN logs.
       boolean totalOfBreakdownSelected = false;
       if (m_recordType.equals("SCAN")) totalOfBreakdownSelected = true ;

	   GregorianCalendar start = (GregorianCalendar)m_startDate.clone();
       if (m_reportFreq==2)
       {
          // Moves the start back 6 days, so the 7 samples end on the selected date.
          rollDate(start,Calendar.DATE,-6);
       }

	   createDocument();
	   header(m_loginfo, m_startDate, m_endDate, m_reportFreq);

       VirusCounter vc = new VirusCounter(m_startDate,m_endDate,m_reportFreq,totalOfBreakdownSelected);
	   String f = setFilter(request,vc,""); //filter

	   // Filters are set on the counter before it scans; a count of zero gives the NODATA marker
	   // instead of a graph.
	   if (vc.scanPeriod(doc,m_loginfo)>0)
	      setupGraph(vc,lang,f,start,totalOfBreakdownSelected);
       else
	      setupNoData();

       navigation(m_loginfo, m_startDate ,m_reportFreq,url+f);
       doOutput(httpResponse,lang,"LOGChart.xsl");
       vc=null;
       doc=null;
	}

	/**
	 * Shows one record by number; it reads no period, log or filter parameters, and RecordNo must
	 * be present and numeric.
	 */
	private void doRecord(HttpServletRequest request,HttpServletResponse response, String lang)
	{
	   long record = Long.parseLong(request.getParameter("RecordNo"));

	   createDocument();

       String xmlPath = WSServletUtils.getXMLFilePath();
       String stringTablePath = xmlPath+lang+
                                WSServletUtils.m_strPathSep+"StringTables.xml";
       if (!isInsideBase(xmlPath,stringTablePath))
          return;
       STRTable stringTable = new STRTable(stringTablePath);

	   // This constructor form takes only the record number, with no dates, paging or record
	   // document.
	   VWRecords vwRec = new VWRecords(doc, m_loginfo,stringTable,record);
	   vwRec.scanRecords();

	   doOutput(response,lang,"LOGRecord.xsl");

	   doc=null;
	   vwRec=null;
	}

	/**
	 * Writes the ErrorWait.html template to out in the request language, so out and m_strLang must
	 * already be set.
	 */
	private void DisplayErrorMsg(HttpServletRequest request,HttpServletResponse httpResponse,String error,String reason)
	{
	   String [] sArray_values = new String[4];

	   httpResponse.setContentType("text/html");
       // HTTP 1.1.
       httpResponse.setHeader("Cache-Control","no-cache");
       // HTTP 1.0.
       httpResponse.setHeader("Pragma","no-cache");

       sArray_values[0] = error;
       sArray_values[1] = reason;
       // The Referer header, which may be null, and the "_self" target fill the last two template
       // slots.
       sArray_values[2] = request.getHeader("Referer");
       sArray_values[3] = "_self";
       WSServletUtils.displayTemplateHtml(out,m_strLang,"ErrorWait.html",sArray_values);
	}

	/**
	 * Looks up a message in the current language under the LOGParser section.
	 */
	private String loadString(String id)
    {return WSServletUtils.GetLanguageString(m_strLang,"LOGParser",id);}

	/*
		Entry point for application.
	*/
	public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
	{
	    // Captured first, because the login error page below already writes to it.
	    out = response.getOutputStream();
	    String lang;

        lang           = WSServletUtils.WorkOutLanguage(this,request);
        m_strLang      = lang;
        m_strCodeBase  = "file:///var/tomcat/webapps/ROOT/";
        // Resets the per-request timezone read by getDate.
        m_timezone     = TimeZone.getDefault();

        //login
       	if (0!=WSUIAccess.Login(this,request,response))
        {
				// Any non-zero login result stops the request with an access-denied page.
				DisplayErrorMsg(request,response,loadString("access_denied"),
					                loadString("invalid_user_account"));
				return;
		}

        //determine what type of page is required
        String sType = request.getParameter("Type");
        // A missing Type means the event log report.
        if (null==sType) sType = "Log";
        int type = getTypeFromString(sType);

        //Set the parameters to be kept when passing the objects
        url = "LOGParser?Type=" + URLEncoder.encode(sType);
		// The base query keeps Type and Lang; the handlers append freq, log, filter and date
		// parameters to it.
		url += "&"+"Lang"+"="+URLEncoder.encode(lang);

		switch (type)
		{
			case 2: //GENERATE_TOP10_REPORT:
					 doTop(request,response,lang);
		             break;
			case 1: //GENERATE_BARGRAPH_REPORT:
		             doBarGraph(request,response,lang);
		             break;
		    case 3: //GENERATE_CSV_FILE
		             doCSV(request,response,lang);
		             break;
		    case 4: //DISPLAY_RECORDS
		              doRecord(request,response,lang);
		              break;
		    case 5:
		              doLogFile(request,response,lang);
		              break;
			case 0: //GENERATE_EVENT_LOG_REPORT:
			         doLogRequest(request,response,lang);
			         break;
			// getTypeFromString returns only 0 to 5, so this branch is not reached.
			default:
			         break;
		}
	}
}
