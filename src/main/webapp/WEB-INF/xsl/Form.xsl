<?xml version="1.0" encoding="UTF-8"?>
<!-- A form over a settings file. Each element with an ID is a node; a field under it is named
     ID<node>_T<n>_T<m>..._T0 by the positions of the elements on its way down, and an
     attribute's field ends in _A<attribute>. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="Lang"/>
  <xsl:template match="/">
    <html>
      <head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/></head>
      <body>
        <form method="post" action="WSUIlet" accept-charset="UTF-8">
          <input type="hidden" name="HTMLFile" value="Done.html"/>
          <input type="hidden" name="Lang" value="{$Lang}"/>
          <xsl:for-each select="//*[@ID][not(ancestor::*[@ID])]">
            <fieldset>
              <legend><xsl:value-of select="@ID"/></legend>
              <xsl:apply-templates select="."><xsl:with-param name="name" select="concat('ID', @ID)"/></xsl:apply-templates>
            </fieldset>
          </xsl:for-each>
          <p><label><input type="checkbox" name="SystemSettingsChange" value="yes"/> These settings need a restart</label></p>
          <input type="submit" value="Save"/>
        </form>
      </body>
    </html>
  </xsl:template>
  <xsl:template match="*">
    <xsl:param name="name"/>
    <xsl:for-each select="@*[name() != 'ID']">
      <div><xsl:value-of select="concat(name(..), ' ', name(), ' ')"/><input name="{$name}_T0_A{name()}" value="{.}"/></div>
    </xsl:for-each>
    <xsl:if test="not(*)">
      <div><xsl:value-of select="concat(name(), ' ')"/><input name="{$name}_T0" value="{.}"/></div>
    </xsl:if>
    <xsl:for-each select="*">
      <xsl:apply-templates select="."><xsl:with-param name="name" select="concat($name, '_T', position())"/></xsl:apply-templates>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
