<?xml version="1.0" encoding="UTF-8"?>
<!-- What every report shows of its LOGINFO document; LOGLog, LOGChart, LOGTopTen and LOGRecord import it. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="Lang"/>
  <xsl:template match="/LOGINFO">
    <html><head><title>Report</title></head><body><xsl:apply-templates/></body></html>
  </xsl:template>
  <xsl:template match="HEADER">
    <h1>
      <xsl:value-of select="concat(LOGTYPE, ' ', PERIOD, ' ', DAY, '/', MONTH, '/', YEAR)"/>
      <xsl:if test="ENDYEAR"><xsl:value-of select="concat(' - ', ENDDAY, '/', ENDMONTH, '/', ENDYEAR)"/></xsl:if>
    </h1>
  </xsl:template>
  <xsl:template match="NODATA"><p>No records in this period.</p></xsl:template>
  <xsl:template match="LOGRECORDS"><p><a href="LOGParser?Type=LOGFILE">The records (XML)</a></p></xsl:template>
  <xsl:template match="GRAPH|TOP">
    <table border="1">
      <xsl:for-each select="PARAM"><tr><th><xsl:value-of select="NAME"/></th><td><xsl:value-of select="VALUE"/></td></tr></xsl:for-each>
    </table>
  </xsl:template>
  <xsl:template match="RECORD">
    <table border="1">
      <xsl:for-each select="*"><tr><th><xsl:value-of select="name()"/></th><td><xsl:value-of select="."/></td></tr></xsl:for-each>
    </table>
  </xsl:template>
  <xsl:template match="NAVIGATION[*]">
    <p><a href="{PREVPERIOD/URL}">&lt; Previous</a> | <a href="{NEXTPERIOD/URL}">Next &gt;</a></p>
  </xsl:template>
</xsl:stylesheet>
