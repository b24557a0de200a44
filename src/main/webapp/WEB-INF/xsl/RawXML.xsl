<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows an XML file as it stands: each element with its attributes, its text and its children. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html><body><xsl:apply-templates select="*"/></body></html>
  </xsl:template>
  <xsl:template match="*">
    <dl>
      <dt><b><xsl:value-of select="name()"/></b>
        <xsl:for-each select="@*"><xsl:value-of select="concat(' ', name(), '=&quot;', ., '&quot;')"/></xsl:for-each>
      </dt>
      <dd><xsl:value-of select="text()[normalize-space()]"/><xsl:apply-templates select="*"/></dd>
    </dl>
  </xsl:template>
</xsl:stylesheet>
