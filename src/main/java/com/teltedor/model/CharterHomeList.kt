package com.teltedor.model

//司机主页列表
data class CharterHomeList (
        var authentication: String?, //是否完成资格认证，
        var brand: String?, //车辆品牌，
        var driverId: String?, //司机ID，
        var driverLables: MutableList<String>?, //司机标签，
        var driverLevel: String?, //司机等级程度，
        var driverName: String?, //司机姓名，
        var driverPhone: String?, //司机手机号，
        var photos: MutableList<String?>?, //车照片，
        var plateNo: String?, //车牌号，
        var productPhoto: String?, //司机头像
        var products: MutableList<Product?>?, //商品列表，
        var scoreNum: String?, //司机评分，
        var seatNum: String?, //座位数，
        var series: String?, //车系列，
        var serviceLables: MutableList<String?>? //服务标签
){
    /**
     * Every field is a nullable String, even crossCityStatus ("true"/"false") and price (text with
     * units, such as 100/yuan/hour). Callers must parse these and handle null or malformed values.
     * driverId and driverPhone are repeated on each product.
     */
    data class Product (
            var carId:String? , //carId,
            var crossCityStatus:String? , //是否承接跨城业务 true承接 false 不承接
            var days:String? , //天数,
            var driverId:String? , //司机ID,
            var driverPhone:String? , //司机手机号,
            var lastScheduledTime:String? , //最近可预约日（格式：yyyy年mm月dd日）,
            var price:String? , //商品价格（format：100/yuan/hour）,
            var productId:String? , //商品productId,
            var productTitle:String? , //商品标题,
            var productType:String?  //商品类型
                )
}
