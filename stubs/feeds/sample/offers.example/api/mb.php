<?xml version="1.0" encoding="UTF-8"?>
<data>
  <plan type="pre">
    <offer><![CDATA[<b>Διπλάσια δεδομένα</b> για 30 ημέρες]]></offer>
    <offer>&lt;i&gt;Δωρεάν 250 MB&lt;/i&gt; με κάθε ανανέωση</offer>
    <package>
      <title>4 GB</title>
      <price>8€</price>
      <duration>15 ημέρες</duration>
    </package>
    <package>
      <title>10 GB</title>
      <price>20€</price>
      <duration>60 ημέρες</duration>
    </package>
    <limit>
      <title>4 GB</title>
      <value>4096</value>
    </limit>
    <limit>
      <title>10 GB</title>
      <value>10240</value>
    </limit>
  </plan>
  <plan type="post">
    <offer><![CDATA[<p>Νέο πακέτο <b>5 GB</b> στα 15€</p>]]></offer>
    <offer>Unlimited weekend data</offer>
    <package>
      <title>750 MB</title>
      <price>6€</price>
      <sms>750MB</sms>
    </package>
    <package>
      <title>5 GB</title>
      <price>15€</price>
      <sms>5GB</sms>
    </package>
    <limit>
      <title>750 MB</title>
      <value>750</value>
    </limit>
    <limit>
      <title>5 GB</title>
      <value>5120</value>
    </limit>
  </plan>
</data>
