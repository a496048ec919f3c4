/*
 * Record that extends Customer with item fields, filled either from a row of string columns or
 * through setters. The column constructor fills the billing address from columns 1 to 10 and item
 * fields from later columns, skipping any index the row is too short to hold. getSpeed returns the
 * stored speed only at level 0 and fixed values at higher levels.
 */
package net.raltaren.system;

public class ItemRecord2 extends Customer
{
	private String code;
	
	private int number;
	private float speed;
	private float rate;
	/**
	 * Defaults kept when the row omits a value: scale 1.19, multiplier 1.0, level 0.
	 */
	private float scale = 1.19f;
	private float multiplier = 1.0f;
	private int flags;
	private int level = 0;
	private String titleText;
	private String description;
	private String author;
	private String owner;
	private String source;
	private String comment;
	private String location;
	private String url;
	private String extra;
	
	private int priority = 0;
	private int weight = 0;
	
	private String category = null;
	private String tag = null;
	
	
	/**
	 * Leaves number at 0 and creates no addresses here.
	 */
	public ItemRecord2() {}
	
	public ItemRecord2(int number)
	{
		this.number = number;
		
		billingAddress = new Address();
		shippingAddress = new Address();
	}
	
	public ItemRecord2(String[] columns)
	{
		billingAddress = new Address();
		shippingAddress = new Address();
		
		if(columns.length>0)
		{
			// Column 0 is parsed with no empty check, so an empty or non-numeric value throws
			// NumberFormatException.
			this.number = Integer.parseInt(columns[0]);
		}
		
		if(columns.length>1)
		{
			billingAddress.setCompany(columns[1]);
		}
		
		if(columns.length>2)
		{
			billingAddress.setStreet(columns[2]);
		}
		
		if(columns.length>3)
		{
			billingAddress.setLine2(columns[3]);
		}
		
		if(columns.length>4)
		{
			billingAddress.setZipCode(columns[4]);
		}
		
		if(columns.length>5)
		{
			billingAddress.setCity(columns[5]);
		}
		
		if(columns.length>6)
		{
			billingAddress.setCountry(columns[6]);
		}
		
		if(columns.length>7)
		{
			billingAddress.setPhone(columns[7]);
		}
		
		if(columns.length>8)
		{
			billingAddress.setFax(columns[8]);
		}
		
		if(columns.length>9)
		{
			billingAddress.setMobile(columns[9]);
		}
		
		if(columns.length>10)
		{
			billingAddress.setEmail(columns[10]);
		}
		
		if(columns.length>11)
		{
			this.titleText = columns[11];
		}
		
		if(columns.length>12)
		{
			description = columns[12];
		}
		
		if(columns.length>13)
		{
			this.author = columns[13];
		}
		
		if(columns.length>14)
		{
			this.owner = columns[14];
		}
		
		if(columns.length>15)
		{
			this.source = columns[15];
		}
		
		if(columns.length>16)
		{
			this.comment = columns[16];
		}
		
		if(columns.length>17)
		{
			this.url = columns[17];
		}
		
		if(columns.length>19)
		{
			this.location = columns[19];
		}
		
		// Numeric columns from 22 on are skipped when empty and keep their defaults, so an empty
		// column 22 leaves scale at 1.19; non-numeric text throws.
		if(columns.length>22 && columns[22].length()>0)
		{
			scale = Float.parseFloat(columns[22]);
		}
		
		if(columns.length>23 && columns[23].length()>0)
		{
			rate = Float.parseFloat(columns[23]);
		}
		
		if(columns.length>24 && columns[24].length()>0)
		{
			speed = Float.parseFloat(columns[24]);
		}
		
		if(columns.length>25 && columns[25].length()>0)
		{
			flags = Integer.parseInt(columns[25]);
		}
		
		// Only the first four characters are kept: "ABCDEF" gives "ABCD"; a value shorter than
		// four leaves code null.
		if(columns.length>26 && columns[26].length()>=4)
		{
			code = columns[26].substring(0, 4);
		}
		
		if(columns.length>27)
		{
			extra = columns[27];
		}
	}
	
	public String getCode()
	{
		return code;
	}
	
	public void setCode(String code)
	{
		this.code = code;
	}
	
	public String getExtra()
	{
		return extra;
	}
	
	public void setExtra(String extra)
	{
		this.extra = extra;
	}
	
	public int getNumber()
	{
		return number;
	}
	
	public int getFlags()
	{
		return flags;
	}
	
	public void setNumber(int number)
	{
		this.number = number;
	}
	
	/**
	 * Level 0 returns the stored speed; levels 1 to 4 return 40, 35, 30 and 25, and any other
	 * nonzero level, negative included, returns 15.
	 */
	public float getSpeed()
	{
		if(level==0)
		{
			return speed;
		}
		else
		{
			return level==1 ? 40 :
				level==2 ? 35 :
					level==3 ? 30 :
						level==4 ? 25 : 15;
		}
	}
	
	public void setSpeed(float speed)
	{
		this.speed = speed;
	}
	
	public float getScale()
	{
		return scale;
	}
	
	public void setScale(float scale)
	{
		this.scale = scale;
	}
	
	public float getRate()
	{
		return rate;
	}
	
	public void setRate(float rate)
	{
		this.rate = rate;
	}
	
	public float getMultiplier()
	{
		return multiplier;
	}
	
	public void setMultiplier(float multiplier)
	{
		this.multiplier = multiplier;
	}
	
	public String getTitleText()
	{
		return titleText;
	}
	
	public void setTitleText(String text)
	{
		titleText = text;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getAuthor()
	{
		return author;
	}
	
	public void setAuthor(String author)
	{
		this.author = author;
	}
	
	public String getOwner()
	{
		return owner;
	}
	
	public void setOwner(String owner)
	{
		this.owner = owner;
	}
	
	public String getSource()
	{
		return source;
	}
	
	public void setSource(String source)
	{
		this.source = source;
	}
	
	public String getComment()
	{
		return comment;
	}
	
	public void setComment(String comment)
	{
		this.comment = comment;
	}
	
	public String getLocation()
	{
		return location;
	}
	
	public void setLocation(String location)
	{
		this.location = location;
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public int getLevel()
	{
		return level;
	}
	
	public void setLevel(int level)
	{
		this.level = level;
	}
	
	/**
	 * True when bit 0 of flags is set, so flags 5 gives true and flags 4 gives false.
	 */
	public boolean isFlagSet()
	{
		return (flags&1)!=0;
	}

	/**
	 * Fixed "E" for every ItemRecord2.
	 */
	public String getKind()
	{
		return "E";
	}
	
	public int getPriority()
	{
		return priority;
	}
	
	public void setPriority(int priority)
	{
		this.priority = priority;
	}
	
	public int getWeight()
	{
		return weight;
	}

	public void setWeight(int weight)
	{
		this.weight = weight;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getTag()
	{
		return tag;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}
}
